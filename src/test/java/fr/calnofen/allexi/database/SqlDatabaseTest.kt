/*
 * Checks the app's SQLite store of favourite places and of trips in progress, reading rows back
 * both through the model methods and through raw SQL. Every test starts from empty tables, since
 * emptyDatabase fetches the database through getInstance and clears both tables before each one.
 */
package fr.calnofen.allexi.database

import org.robolectric.RuntimeEnvironment
import fr.calnofen.allexi.model.CurrentTripModel
import fr.calnofen.allexi.model.PlaceModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SqlDatabaseTest {

    private lateinit var db: SqlDatabase

    @Before
    fun emptyDatabase() {
        db = SqlDatabase.getInstance(RuntimeEnvironment.getApplication())
        // A null where clause deletes every row of the table.
        db.writableDatabase.delete("places", null, null)
        db.writableDatabase.delete("current_trips", null, null)
    }

    private fun favourite(id: Int, givenName: String) = PlaceModel().apply {
        this.id = id
        this.givenName = givenName
        placeId = "place-$id"
        number = "12"
        street = "rue Jean Jaurès"
        zipCode = "83000"
        city = "Toulon"
        latitude = 43.12
        longitude = 5.93
    }

    /**
     * Reads every trip_id as a string in sorted order; the sequence ends at the first failed
     * moveToNext, and use closes the cursor.
     */
    private fun tripIds(): List<String> =
        db.readableDatabase.rawQuery("SELECT trip_id FROM current_trips ORDER BY trip_id", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }

    @Test
    fun favouritesAreReadBackAndReplacedByTheirId() {
        db.addPlace(favourite(7, "Maison"))
        db.addPlace(favourite(3, "Bureau"))
        // A second place with id 7 replaces the first rather than adding a row.
        db.addPlace(favourite(7, "Maison (nouvelle)"))

        val places = db.allPlaces
        // allPlaces comes back ordered by id, 3 before 7, although 7 was added first.
        assertEquals(listOf(3, 7), places.map { it.id })
        val home = places[1]
        assertEquals("Maison (nouvelle)", home.givenName)
        assertEquals("place-7", home.placeId)
        assertEquals("rue Jean Jaurès", home.street)
        assertEquals("83000", home.zipCode)
        assertEquals(43.12, home.latitude, 0.0)
        assertEquals(5.93, home.longitude, 0.0)
        // favourite never sets name, so it must read back as null.
        assertNull(home.name)
    }

    @Test
    fun orderedTripsTakeTheirBookingIdAndAreDeletedByIt() {
        db.addCurrentTrip(CurrentTripModel().apply { id = 0; fromStr = "Gare de Toulon" })
        db.addCurrentTrip(CurrentTripModel().apply { id = -1; fromStr = "Port" })
        db.updateTrip("1001")
        db.updateBookingTrip("1002")
        // After both updates neither the 0 nor the -1 trip is left.
        assertEquals(listOf("1001", "1002"), tripIds())

        db.deleteCurrentTrip("1001")
        assertEquals(listOf("1002"), tripIds())
    }

    @Test
    fun nullDeletesTheImmediateTripAndMinusOneTheScheduledOne() {
        db.addCurrentTrip(CurrentTripModel().apply { id = 0 })
        db.addCurrentTrip(CurrentTripModel().apply { id = -1 })
        db.addCurrentTrip(CurrentTripModel().apply { id = 0 })
        db.addCurrentTrip(CurrentTripModel().apply { id = 1003 })
        // Two trips added with id 0 leave a single 0 row.
        assertEquals(listOf("-1", "0", "1003"), tripIds())

        // null removes the 0 trip only, leaving -1 and 1003.
        db.deleteCurrentTrip(null)
        assertEquals(listOf("-1", "1003"), tripIds())
        db.deleteCurrentTrip("-1")
        assertEquals(listOf("1003"), tripIds())
    }
}
