/*
 * Runs FetchAddressIntentService's work method directly on a created service and collects what it
 * sends to a ResultReceiver. Geocoding is answered by the shadow below, whose address list is a
 * static value that each test sets before fetching. The tests cover a full address, a missing
 * locality, no address and a latitude out of range. Each fetch is expected to send exactly one
 * result, which results.single() checks.
 */
package fr.calnofen.allexi.utils

import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.ResultReceiver
import com.welremex.tessa.demo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

/**
 * Robolectric's own ShadowGeocoder keeps its addresses per Geocoder, out of reach of the one the
 * service creates: this one answers every Geocoder with the addresses a test gives.
 */
@Implements(Geocoder::class)
class GeocoderWithAddresses {
    companion object {
        /**
         * This list is not reset between tests; each test that applies the shadow sets it before
         * fetching.
         */
        var addresses: List<Address> = emptyList()
    }

    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        addresses.take(maxResults)
}

@RunWith(RobolectricTestRunner::class)
class FetchAddressIntentServiceTest {

    private val results = mutableListOf<Pair<Int, Bundle>>()
    /**
     * With a null handler, ResultReceiver calls onReceiveResult on the sending thread, so results
     * is filled before onHandleWork returns.
     */
    private val receiver = object : ResultReceiver(null) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            results += resultCode to resultData
        }
    }
    private val context = RuntimeEnvironment.getApplication()

    private fun geocoderAnswers(vararg addresses: Address) {
        GeocoderWithAddresses.addresses = addresses.toList()
    }

    private fun fetch(latitude: Double, longitude: Double) {
        val location = Location("test").apply { this.latitude = latitude; this.longitude = longitude }
        val intent = Intent(context, FetchAddressIntentService::class.java)
            .putExtra(GeocodingConstants.RECEIVER, receiver)
            .putExtra(GeocodingConstants.LOCATION_DATA_EXTRA, location)
            .putExtra(GeocodingConstants.TEXT_EDIT_FROM, false)
        // Calling onHandleWork directly, instead of enqueueing work, runs the whole lookup on the
        // test thread.
        Robolectric.buildService(FetchAddressIntentService::class.java).create().get().onHandleWork(intent)
    }

    @Test
    @Config(shadows = [GeocoderWithAddresses::class])
    fun answersWithStreetCityZipAndNumber() {
        geocoderAnswers(Address(Locale.FRANCE).apply {
            // Expected mapping: thoroughfare goes to RESULT_DATA_KEY, locality to the city,
            // postalCode to the zip code and subThoroughfare to the number.
            thoroughfare = "Avenue de la République"; subThoroughfare = "12"; locality = "Toulon"; postalCode = "83000"
        })
        fetch(43.12, 5.93)

        val (code, data) = results.single()
        assertEquals(GeocodingConstants.SUCCESS_RESULT, code)
        assertEquals("Avenue de la République", data.getString(GeocodingConstants.RESULT_DATA_KEY))
        assertEquals("Toulon", data.getString(GeocodingConstants.RESULT_DATA_KEY_CITY))
        assertEquals("83000", data.getString(GeocodingConstants.RESULT_DATA_KEY_ZIPCODE))
        assertEquals("12", data.getString(GeocodingConstants.RESULT_DATA_KEY_NUMBER))
        assertFalse(data.getBoolean(GeocodingConstants.RESULT_DATA_KEY_BOOL))
    }

    @Test
    @Config(shadows = [GeocoderWithAddresses::class])
    fun takesTheSubLocalityWhenTheLocalityIsMissing() {
        geocoderAnswers(Address(Locale.FRANCE).apply {
            addressLine0(); locality = "null"; subLocality = "Le Mourillon"
        })
        fetch(43.11, 5.94)

        val (code, data) = results.single()
        assertEquals(GeocodingConstants.SUCCESS_RESULT, code)
        assertEquals("1 Littoral Frédéric Mistral", data.getString(GeocodingConstants.RESULT_DATA_KEY))
        assertEquals("Le Mourillon", data.getString(GeocodingConstants.RESULT_DATA_KEY_CITY))
    }

    private fun Address.addressLine0() = setAddressLine(0, "1 Littoral Frédéric Mistral")

    @Test
    fun failsOnceWithTheMessageForNoAddressAndForAnInvalidLatitude() {
        // No shadow is applied here, so Robolectric's own Geocoder shadow finds no address, which
        // gives the no-address failure.
        fetch(43.12, 5.93)
        assertEquals(GeocodingConstants.FAILURE_RESULT, results.single().first)
        assertEquals(context.getString(R.string.no_address_found), results.single().second.getString(GeocodingConstants.RESULT_DATA_KEY))

        // Cleared so that single() sees only the second fetch's result.
        results.clear()
        // A latitude of 95 lies outside -90 to 90, so the invalid-coordinates message is expected.
        fetch(95.0, 5.93)
        assertEquals(GeocodingConstants.FAILURE_RESULT, results.single().first)
        assertEquals(context.getString(R.string.invalid_lat_long_used), results.single().second.getString(GeocodingConstants.RESULT_DATA_KEY))
    }
}
