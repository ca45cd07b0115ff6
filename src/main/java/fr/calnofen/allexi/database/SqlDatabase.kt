package fr.calnofen.allexi.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import fr.calnofen.allexi.model.CurrentTripModel
import fr.calnofen.allexi.model.PlaceModel

/**
 * The phone's database: the user's favourite places, as the server lists them, and the trips being
 * ordered. A trip is stored before its booking request is sent, under the id 0 (immediate) or -1
 * (scheduled); the server's answer then replaces that id with the booking id (updateTrip,
 * updateBookingTrip), and the trip is deleted by its id when it fails, ends or is cancelled.
 */
class SqlDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * trip_id is TEXT so "0", "-1" and booking ids share one key column.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE_PLACES ($KEY_ID INTEGER PRIMARY KEY, $KEY_PLACE_ID TEXT, $KEY_GIVEN_NAME TEXT, " +
                "$KEY_NUMBER TEXT, $KEY_STREET TEXT, $KEY_CITY TEXT, $KEY_ZIP_CODE TEXT, $KEY_LATITUDE REAL, " +
                "$KEY_LONGITUDE REAL)"
        )
        db.execSQL(
            "CREATE TABLE $TABLE_CURRENT_TRIPS ($KEY_TRIP_ID TEXT PRIMARY KEY, $KEY_PAYMENT TEXT, $KEY_PRICE TEXT, " +
                "$KEY_PASSENGERS TEXT, $KEY_FROM TEXT, $KEY_FROM_LAT REAL, $KEY_FROM_LNG REAL, $KEY_TO TEXT, " +
                "$KEY_TO_LAT REAL, $KEY_TO_LNG REAL, $KEY_COMMENT TEXT)"
        )
    }

    /**
     * Any change of DATABASE_VERSION empties both tables.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Both tables are copies of what the server keeps: they are rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_PLACES")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_CURRENT_TRIPS")
        onCreate(db)
    }

    /**
     * Stores a favourite place; a favourite with the same id is replaced.
     */
    fun addPlace(place: PlaceModel) {
        val values = ContentValues()
        // A null id is stored as NULL, and an INTEGER PRIMARY KEY then takes a new rowid.
        values.put(KEY_ID, place.id)
        values.put(KEY_PLACE_ID, place.placeId)
        values.put(KEY_GIVEN_NAME, place.givenName)
        values.put(KEY_NUMBER, place.number)
        values.put(KEY_STREET, place.street)
        values.put(KEY_CITY, place.city)
        values.put(KEY_ZIP_CODE, place.zipCode)
        values.put(KEY_LATITUDE, place.latitude)
        values.put(KEY_LONGITUDE, place.longitude)
        writableDatabase.insertWithOnConflict(TABLE_PLACES, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** The favourite places, by id. */
    val allPlaces: List<PlaceModel>
        get() {
            val places = ArrayList<PlaceModel>()
            // The cursor is closed by use, even when reading a row throws.
            readableDatabase.query(TABLE_PLACES, null, null, null, null, null, KEY_ID).use { cursor ->
                while (cursor.moveToNext()) {
                    val place = PlaceModel()
                    // NULL columns come back as null, not 0, so a missing id or coordinate stays
                    // distinct.
                    place.id = cursor.getIntOrNull(KEY_ID)
                    place.placeId = cursor.getString(cursor.getColumnIndexOrThrow(KEY_PLACE_ID))
                    place.givenName = cursor.getString(cursor.getColumnIndexOrThrow(KEY_GIVEN_NAME))
                    place.number = cursor.getString(cursor.getColumnIndexOrThrow(KEY_NUMBER))
                    place.street = cursor.getString(cursor.getColumnIndexOrThrow(KEY_STREET))
                    place.city = cursor.getString(cursor.getColumnIndexOrThrow(KEY_CITY))
                    place.zipCode = cursor.getString(cursor.getColumnIndexOrThrow(KEY_ZIP_CODE))
                    place.latitude = cursor.getDoubleOrNull(KEY_LATITUDE)
                    place.longitude = cursor.getDoubleOrNull(KEY_LONGITUDE)
                    places.add(place)
                }
            }
            return places
        }

    /**
     * Stores a trip being ordered under its id (0 immediate, -1 scheduled); an earlier trip still
     * waiting under the same id is replaced.
     */
    fun addCurrentTrip(trip: CurrentTripModel) {
        val values = ContentValues()
        // The id is stored as text: 0 becomes "0", matching IMMEDIATE_TRIP_ID.
        values.put(KEY_TRIP_ID, trip.id.toString())
        values.put(KEY_PAYMENT, trip.payment)
        values.put(KEY_PRICE, trip.price)
        values.put(KEY_PASSENGERS, trip.passengers)
        values.put(KEY_FROM, trip.fromStr)
        values.put(KEY_FROM_LAT, trip.fromPos_lat)
        values.put(KEY_FROM_LNG, trip.fromPos_lng)
        values.put(KEY_TO, trip.toStr)
        values.put(KEY_TO_LAT, trip.toPos_lat)
        values.put(KEY_TO_LNG, trip.toPos_lng)
        values.put(KEY_COMMENT, trip.comment)
        writableDatabase.insertWithOnConflict(TABLE_CURRENT_TRIPS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Gives the immediate trip being ordered (id 0) its booking id. */
    fun updateTrip(bookingId: String) = setTripId(IMMEDIATE_TRIP_ID, bookingId)

    /** Gives the scheduled trip being ordered (id -1) its booking id. */
    fun updateBookingTrip(bookingId: String) = setTripId(SCHEDULED_TRIP_ID, bookingId)

    /**
     * Deletes the trip with this id: a booking id, "-1" for the scheduled trip still waiting for its
     * booking id, null for the immediate one (id 0).
     */
    fun deleteCurrentTrip(id: String?) {
        // null stands for the immediate trip, "0".
        writableDatabase.delete(TABLE_CURRENT_TRIPS, "$KEY_TRIP_ID = ?", arrayOf(id ?: IMMEDIATE_TRIP_ID))
    }

    /**
     * This renames the row's key. A row already holding the new id is replaced; when no row has
     * the old id, nothing changes.
     */
    private fun setTripId(from: String, to: String) {
        val values = ContentValues()
        values.put(KEY_TRIP_ID, to)
        writableDatabase.updateWithOnConflict(
            TABLE_CURRENT_TRIPS, values, "$KEY_TRIP_ID = ?", arrayOf(from), SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    private fun android.database.Cursor.getIntOrNull(column: String): Int? {
        val index = getColumnIndexOrThrow(column)
        return if (isNull(index)) null else getInt(index)
    }

    private fun android.database.Cursor.getDoubleOrNull(column: String): Double? {
        val index = getColumnIndexOrThrow(column)
        return if (isNull(index)) null else getDouble(index)
    }

    companion object {
        private const val DATABASE_NAME = "allexi.db"
        /**
         * Raising this drops and recreates both tables through onUpgrade.
         */
        private const val DATABASE_VERSION = 1

        private const val TABLE_PLACES = "places"
        private const val KEY_ID = "id"
        private const val KEY_PLACE_ID = "place_id"
        private const val KEY_GIVEN_NAME = "given_name"
        private const val KEY_NUMBER = "number"
        private const val KEY_STREET = "street"
        private const val KEY_CITY = "city"
        private const val KEY_ZIP_CODE = "zip_code"
        private const val KEY_LATITUDE = "latitude"
        private const val KEY_LONGITUDE = "longitude"

        private const val TABLE_CURRENT_TRIPS = "current_trips"
        private const val KEY_TRIP_ID = "trip_id"
        private const val KEY_PAYMENT = "payment"
        private const val KEY_PRICE = "price"
        private const val KEY_PASSENGERS = "passengers"
        private const val KEY_FROM = "from_str"
        private const val KEY_FROM_LAT = "from_lat"
        private const val KEY_FROM_LNG = "from_lng"
        private const val KEY_TO = "to_str"
        private const val KEY_TO_LAT = "to_lat"
        private const val KEY_TO_LNG = "to_lng"
        private const val KEY_COMMENT = "comment"

        private const val IMMEDIATE_TRIP_ID = "0"
        private const val SCHEDULED_TRIP_ID = "-1"

        @Volatile
        private var instance: SqlDatabase? = null

        /** The one database helper of the application. */
        @JvmStatic
        fun getInstance(context: Context): SqlDatabase =
            instance ?: synchronized(this) {
                // The application context is used so the helper keeps no activity alive. The
                // second check under the lock stops two threads from each building a helper.
                instance ?: SqlDatabase(context.applicationContext).also { instance = it }
            }
    }
}
