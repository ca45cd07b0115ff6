package fr.calnofen.allexi.main

import android.view.View
import org.json.JSONObject
import fr.calnofen.allexi.model.Settings
import fr.calnofen.allexi.model.PlaceModel
import com.google.gson.Gson
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.idleMainLooperUntil
import fr.calnofen.allexi.utils.TouchableMapFragment
import fr.calnofen.allexi.utils.Variables
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private val auth = MockWebServer()
    private val hub = MockWebServer()
    private val server = MockWebServer()

    private fun answer(body: (RecordedRequest) -> MockResponse) = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = body(request)
    }

    @Before
    fun pointTheServersAtThisMachine() {
        auth.dispatcher = answer { MockResponse().setBody("""{"access_token":"radar-token","expires_in":300}""") }
        hub.dispatcher = answer {
            if (it.path!!.startsWith("/api/radar")) MockResponse().setBody(
                """[{"cabId":"12","latitude":43.125,"longitude":5.93,"companyName":"Taxis Toulon"},
                   {"cabId":"40","latitude":43.12,"longitude":5.925,"companyName":"Taxis Toulon"}]""")
            else MockResponse().setResponseCode(404)
        }
        server.dispatcher = answer {
            if (it.path == "/api/booking/estimate") MockResponse().setBody("""{"price":23.5,"priceId":"q-7"}""")
            else MockResponse().setResponseCode(404)
        }
        auth.start()
        hub.start()
        server.start()
        System.setProperty("server.host.name", server.url("").toString().trimEnd('/'))
        System.setProperty("google.api.base", server.url("").toString().trimEnd('/'))
        System.setProperty("auth.host.name", auth.url("").toString().trimEnd('/'))
        System.setProperty("hub.host.name", hub.url("").toString().trimEnd('/'))
        Variables.TOKEN.TOKEN = null
        standInMapsLibrary()
    }

    @After
    fun stop() {
        System.clearProperty("auth.host.name")
        System.clearProperty("hub.host.name")
        System.clearProperty("server.host.name")
        System.clearProperty("google.api.base")
        auth.shutdown()
        hub.shutdown()
        server.shutdown()
        Variables.TOKEN.TOKEN = null
        Variables.SPE.settings = null
        // The screen's state outlives its fragment (companion): the next start is a first one again.
        CommandFragment.PANEL_CURRENT_PHASE = 0
        CommandFragment.mStartMarker = null
        CommandFragment.mEndMarker = null
    }

    @Test
    fun mainScreenShowsTheTaxisAroundTheMapCentre() {
        val controller = Robolectric.buildActivity(BaseActivity::class.java).setup()
        val fragment = controller.get().supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertSame(CommandFragment.instance, fragment)
        assertTrue(fragment!!.childFragmentManager.findFragmentById(R.id.map) is TouchableMapFragment)
        // The first phase: the panel is down at its actions ("order a taxi").
        val view = fragment.requireView()
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, view.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout).panelState)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.bottom_sheet).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.bottom_sheet_actions).visibility)

        val delegate = mapDelegate()
        CommandFragment.instance.onMapReady(GoogleMap(delegate))
        val markers = ArgumentCaptor.forClass(MarkerOptions::class.java)
        idleMainLooperUntil { Mockito.mockingDetails(delegate).invocations.count { it.method.name == "addMarker" } == 2 }
        Mockito.verify(delegate, Mockito.times(2)).addMarker(markers.capture())
        assertEquals(listOf(LatLng(43.125, 5.93), LatLng(43.12, 5.925)), markers.allValues.map { it.position })

        val radar = hub.takeRequest()
        assertTrue(radar.path, radar.path!!.startsWith("/api/radar?latitude=43.1242&longitude=5.928&radius="))
        assertEquals("Bearer radar-token", radar.getHeader("Authorization"))
        controller.pause().stop().destroy()
    }

    @Test
    fun orderingNowShowsThePriceEstimateForTheChosenTrip() {
        Variables.SPE.settings = Gson().fromJson("""{"estimatePrice":true}""", Settings::class.java)
        val controller = Robolectric.buildActivity(BaseActivity::class.java).setup()
        val fragment = CommandFragment.instance
        fragment.onMapReady(GoogleMap(mapDelegate()))
        val view = fragment.requireView()

        fragment.setSearchBarFromPlaceModel(PlaceModel().apply { street = "Place de la Liberté"; latitude = 43.1242; longitude = 5.928 }, true)
        idleMainLooperUntil { controller.get().findViewById<TextView>(R.id.depart).text.isNotEmpty() }
        view.findViewById<View>(R.id.button_commander_now).performClick()
        assertEquals(1, CommandFragment.PANEL_CURRENT_PHASE)

        fragment.setSearchBarFromPlaceModel(PlaceModel().apply { street = "Gare de Toulon"; latitude = 43.1285; longitude = 5.9297 }, false)
        idleMainLooperUntil { view.findViewById<TextView>(R.id.price).text == "23,50 €" }
        assertEquals("23,50 €", view.findViewById<TextView>(R.id.price).text)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.price_container).visibility)
        assertEquals("q-7", fragment.priceId)
        var estimate = server.takeRequest()
        while (estimate.path != "/api/booking/estimate") estimate = server.takeRequest()
        val asked = JSONObject(estimate.body.readUtf8())
        assertEquals(43.1242, asked.getDouble("departureLatitude"), 1e-9)
        assertEquals(5.9297, asked.getDouble("destinationLongitude"), 1e-9)
        controller.pause().stop().destroy()
    }
}
