package fr.calnofen.allexi.main

import android.view.View
import com.google.android.gms.internal.maps.zzi
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.internal.IProjectionDelegate
import com.google.android.gms.maps.internal.IUiSettingsDelegate
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.VisibleRegion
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
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private val auth = MockWebServer()
    private val hub = MockWebServer()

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
        auth.start()
        hub.start()
        System.setProperty("auth.host.name", auth.url("").toString().trimEnd('/'))
        System.setProperty("hub.host.name", hub.url("").toString().trimEnd('/'))
        Variables.TOKEN.TOKEN = null
        // What the Maps library sets up when its renderer loads (not here): camera moves and marker icons.
        CameraUpdateFactory.zza(mock(ICameraUpdateFactoryDelegate::class.java, Mockito.RETURNS_MOCKS))
        BitmapDescriptorFactory.zza(mock(zzi::class.java, Mockito.RETURNS_MOCKS))
    }

    @After
    fun stop() {
        System.clearProperty("auth.host.name")
        System.clearProperty("hub.host.name")
        auth.shutdown()
        hub.shutdown()
        Variables.TOKEN.TOKEN = null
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

        val delegate = mock(IGoogleMapDelegate::class.java)
        val projection = mock(IProjectionDelegate::class.java)
        Mockito.`when`(delegate.uiSettings).thenReturn(mock(IUiSettingsDelegate::class.java))
        Mockito.`when`(delegate.cameraPosition).thenReturn(CameraPosition(LatLng(43.1242, 5.928), 14f, 0f, 0f))
        Mockito.`when`(delegate.projection).thenReturn(projection)
        val nearLeft = LatLng(43.11, 5.91)
        val farRight = LatLng(43.14, 5.95)
        Mockito.`when`(projection.visibleRegion).thenReturn(VisibleRegion(nearLeft, LatLng(43.11, 5.95),
            LatLng(43.14, 5.91), farRight, LatLngBounds(nearLeft, farRight)))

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
}
