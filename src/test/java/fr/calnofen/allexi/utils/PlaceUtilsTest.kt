/*
 * Pins the text PlaceUtils builds from the parts of a PlaceModel, including its leading spaces,
 * and how filterPlaces drops the ids listed in Variables.SPE.settings. settings is static, so it
 * is reset after each test.
 */
package fr.calnofen.allexi.utils

import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.model.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaceUtilsTest {

    /**
     * Builds a PlaceModel with only the given parts set; every other part stays null and isPOI
     * false.
     */
    private fun place(name: String? = null, number: String? = null, street: String? = null, zip: String? = null,
                      city: String? = null, poi: Boolean = false, id: String? = null) = PlaceModel().apply {
        this.name = name; this.number = number; this.street = street; zipCode = zip; this.city = city
        isPOI = poi; placeId = id
    }

    @After
    fun resetSettings() {
        Variables.SPE.settings = null
    }

    @Test
    fun describesAPoiByItsNameAndAStreetAddressByNumberAndStreet() {
        val poi = place(name = "Gare de Toulon", street = "Place de l'Europe", zip = "83000", city = "Toulon", poi = true)
        assertEquals("Gare de Toulon", PlaceUtils.getPlaceDesc(poi))
        // The longer line is expected to start with a space and to leave out a POI's name.
        assertEquals(" Place de l'Europe, 83000 Toulon", PlaceUtils.getPlaceDescMore(poi))
        assertEquals("Gare de Toulon - Place de l'Europe, 83000 Toulon", PlaceUtils.getFormatedAddress(poi))

        val address = place(number = "12", street = "Rue Jean Jaurès", zip = "83000", city = "Toulon")
        // For a street address the short description is number and street, also led by a space;
        // getFormatedAddress has no such space.
        assertEquals(" 12 Rue Jean Jaurès", PlaceUtils.getPlaceDesc(address))
        assertEquals(" 12 Rue Jean Jaurès, 83000 Toulon", PlaceUtils.getPlaceDescMore(address))
        assertEquals("12 Rue Jean Jaurès, 83000 Toulon", PlaceUtils.getFormatedAddress(address))
    }

    @Test
    fun leavesOutBlankUnnamedRoadAndNullParts() {
        // The "Unnamed Road" street is dropped together with its number, leaving only the city.
        assertEquals("La Garde", PlaceUtils.getFormatedAddress(place(number = "5", street = "Unnamed Road", city = "La Garde")))
        // Blank and empty parts are dropped together with the separators that would surround them.
        assertEquals("Port", PlaceUtils.getFormatedAddress(place(name = "Port", street = " ", zip = "", city = "")))
        // The text "null" counts as missing in every part.
        val nulls = place(number = "null", street = "null", zip = "null", city = "null")
        assertEquals("", PlaceUtils.getPlaceDesc(nulls))
        assertEquals("", PlaceUtils.getPlaceDescMore(nulls))
        // A null place gives an empty description but a null formatted address.
        assertEquals("", PlaceUtils.getPlaceDesc(null))
        assertNull(PlaceUtils.getFormatedAddress(null))
    }

    @Test
    fun filterPlacesDropsTheIdsExcludedBySettings() {
        // places_excl holds ids separated by ';'. Each listed id is dropped and the rest keep
        // their order.
        Variables.SPE.settings = Settings().apply { places_excl = "id-1;id-3" }
        val kept = PlaceUtils.filterPlaces(arrayListOf(place(id = "id-1"), place(id = "id-2"), place(id = "id-3")))
        assertEquals(listOf("id-2"), kept.map { it.placeId })
        // A null list gives an empty list, not null.
        assertTrue(PlaceUtils.filterPlaces(null).isEmpty())
    }
}
