/*
 * Runs PlacesService's nearby search and directions against a local MockWebServer, whose URL with
 * a /maps/api path is given through the google.api.base system property. nearbySearch is called
 * directly and returns its list. directions answers through a listener on the main looper, so its
 * test waits with idleMainLooperUntil. Each request is read back to check its path and query.
 */
package fr.calnofen.allexi.utils

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseAndJSONObjectRequestListener
import com.google.android.gms.maps.model.LatLng
import fr.calnofen.allexi.idleMainLooperUntil
import okhttp3.Response
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlacesServiceTest {

    private val server = MockWebServer()

    @Before
    fun pointGoogleApiAtTheLocalServer() {
        server.start()
        // The base already ends in /maps/api, so the service is expected to add only the endpoint
        // part, such as place/nearbysearch/json.
        System.setProperty("google.api.base", server.url("/maps/api").toString())
    }

    @After
    fun stop() {
        System.clearProperty("google.api.base")
        server.shutdown()
    }

    @Test
    fun nearbySearchKeepsOnlyPointsOfInterest() {
        // The second result has only the route type, without point_of_interest, and is expected to
        // be left out.
        server.enqueue(MockResponse().setBody("""{"results":[
            {"place_id":"p1","name":"Gare de Toulon","vicinity":"Place de l'Europe, Toulon",
             "geometry":{"location":{"lat":43.128,"lng":5.929}},"types":["train_station","point_of_interest"]},
            {"place_id":"p2","name":"Rue Vincent Allègre","vicinity":"Toulon","types":["route"]}]}"""))

        // The keyword holds an '&' and spaces; the check below shows it arrives whole as one
        // encoded parameter instead of splitting the query.
        val places = PlacesService.nearbySearch(43.12, 5.93, 20000, "train_station", "gare & port")!!

        assertEquals(1, places.size)
        val gare = places[0]
        assertEquals("p1", gare.placeId)
        assertEquals("Gare de Toulon", gare.name)
        // vicinity is expected in street, and the location's lat and lng in latitude and
        // longitude.
        assertEquals("Place de l'Europe, Toulon", gare.street)
        assertEquals(43.128, gare.latitude!!, 1e-9)
        assertEquals(5.929, gare.longitude!!, 1e-9)
        assertTrue(gare.isPOI)
        assertEquals(listOf("train_station", "point_of_interest"), gare.types)
        val url = server.takeRequest().requestUrl!!
        assertEquals("/maps/api/place/nearbysearch/json", url.encodedPath)
        // The location is sent as one "lat,lng" parameter.
        assertEquals("43.12,5.93", url.queryParameter("location"))
        assertEquals("train_station", url.queryParameter("type"))
        assertEquals("gare & port", url.queryParameter("keyword"))
    }

    @Test
    fun nearbySearchErrorPaths() {
        // A result without its name stops the parse: the places read before it are returned.
        server.enqueue(MockResponse().setBody("""{"results":[
            {"place_id":"p1","name":"Musée","vicinity":"Toulon","types":["point_of_interest"]},
            {"place_id":"p2","vicinity":"Toulon","types":["point_of_interest"]}]}"""))
        // Type and keyword may both be null.
        assertEquals(listOf("p1"), PlacesService.nearbySearch(43.12, 5.93, 100, null, null)!!.map { it.placeId })
        // No results array at all, then a server error: no list.
        server.enqueue(MockResponse().setBody("""{"status":"REQUEST_DENIED"}"""))
        assertNull(PlacesService.nearbySearch(43.12, 5.93, 100, null, null))
        server.enqueue(MockResponse().setResponseCode(500))
        // A 500 answer is expected to give null as well.
        assertNull(PlacesService.nearbySearch(43.12, 5.93, 100, null, null))
    }

    @Test
    fun directionsReachesItsListener() {
        server.enqueue(MockResponse().setBody("""{"status":"OK","routes":[{"summary":"A57"}]}"""))
        var answer: JSONObject? = null

        // directions answers only through its listener. onError is empty, so a failed request
        // leaves answer null.
        PlacesService.directions(LatLng(43.12, 5.93), LatLng(43.10, 5.88), object : OkHttpResponseAndJSONObjectRequestListener {
            override fun onResponse(okHttpResponse: Response?, response: JSONObject?) {
                answer = response
            }

            override fun onError(anError: ANError?) {}
        })
        idleMainLooperUntil { answer != null }

        assertEquals("A57", answer!!.getJSONArray("routes").getJSONObject(0).getString("summary"))
        val url = server.takeRequest().requestUrl!!
        assertEquals("/maps/api/directions/json", url.encodedPath)
        assertEquals("43.12,5.93", url.queryParameter("origin"))
        // 43.10 is sent as 43.1, because coordinates are written as the doubles print, not to a
        // fixed number of decimals.
        assertEquals("43.1,5.88", url.queryParameter("destination"))
        // The travel mode is expected to be driving.
        assertEquals("driving", url.queryParameter("mode"))
    }
}
