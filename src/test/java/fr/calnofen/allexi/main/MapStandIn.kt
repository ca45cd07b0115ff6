/*
 * Test doubles that let map and network code run in a JVM test without the Maps renderer or real
 * hosts. standInMapsLibrary fills the two Maps factories with mocks that answer every call.
 * mapDelegate builds a map delegate whose camera and visible region are fixed and whose added
 * markers are recorded. LocalServers starts three MockWebServers and publishes their base URLs as
 * system properties. Call start before the code under test reads those properties, and shutdown
 * afterwards, which removes the properties and stops the servers.
 */
package fr.calnofen.allexi.main

import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.internal.maps.zzi
import com.google.android.gms.internal.maps.zzx
import com.google.android.gms.maps.CameraUpdateFactory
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
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.mockito.Mockito
import org.mockito.Mockito.mock

/** What the Maps library sets up when its renderer loads (not here): camera moves and marker icons. */
fun standInMapsLibrary() {
    // RETURNS_MOCKS makes each call on these delegates return another mock instead of null, so
    // results can be chained on.
    CameraUpdateFactory.zza(mock(ICameraUpdateFactoryDelegate::class.java, Mockito.RETURNS_MOCKS))
    BitmapDescriptorFactory.zza(mock(zzi::class.java, Mockito.RETURNS_MOCKS))
}

/** A map whose camera looks at (43.1242, 5.928); its markers stand where they are put (and in [markers]). */
fun mapDelegate(markers: MutableList<zzx> = mutableListOf()): IGoogleMapDelegate {
    val delegate = mock(IGoogleMapDelegate::class.java)
    val projection = mock(IProjectionDelegate::class.java)
    Mockito.`when`(delegate.uiSettings).thenReturn(mock(IUiSettingsDelegate::class.java))
    Mockito.`when`(delegate.cameraPosition).thenReturn(CameraPosition(LatLng(43.1242, 5.928), 14f, 0f, 0f))
    Mockito.`when`(delegate.projection).thenReturn(projection)
    val nearLeft = LatLng(43.11, 5.91)
    val farRight = LatLng(43.14, 5.95)
    // The four corners and the bounds span latitude 43.11 to 43.14 and longitude 5.91 to 5.95, a
    // box that contains the camera target at (43.1242, 5.928).
    Mockito.`when`(projection.visibleRegion).thenReturn(VisibleRegion(nearLeft, LatLng(43.11, 5.95),
        LatLng(43.14, 5.91), farRight, LatLngBounds(nearLeft, farRight)))
    // Each addMarker call makes a fresh marker mock and appends it to markers in call order. That
    // mock's zzi() answers with the position of the options passed in.
    Mockito.`when`(delegate.addMarker(Mockito.any())).thenAnswer { call ->
        mock(zzx::class.java).also {
            markers += it
            Mockito.`when`(it.zzi()).thenReturn(call.getArgument<MarkerOptions>(0).position)
            Mockito.`when`(it.zzh()).thenReturn(mock(ObjectWrapper::class.java)) // no tag
        }
    }
    return delegate
}

/**
 * The identity server, the hub and the booking server (also Google's web APIs) on this machine,
 * the settings pointing at them; the hub and the booking server answer through [hub] and [server].
 */
class LocalServers(var hub: (RecordedRequest) -> MockResponse, var server: (RecordedRequest) -> MockResponse) {
    val auth = MockWebServer()
    private val servers = listOf(auth, MockWebServer(), MockWebServer())
    /**
     * There are four names for three servers. The fourth, google.api.base, maps to servers[2]
     * through minOf(i, 2), so the booking server's handler also answers Google's web APIs.
     */
    private val names = listOf("auth.host.name", "hub.host.name", "server.host.name", "google.api.base")

    fun start() {
        auth.dispatcher = answer { MockResponse().setBody("""{"access_token":"radar-token","expires_in":300}""") }
        // The lambdas read hub and server on every request, so a test may swap them after start.
        servers[1].dispatcher = answer { hub(it) }
        servers[2].dispatcher = answer { server(it) }
        servers.forEach { it.start() }
        names.forEachIndexed { i, name -> System.setProperty(name, servers[minOf(i, 2)].url("").toString().trimEnd('/')) }
    }

    fun shutdown() {
        names.forEach { System.clearProperty(it) }
        servers.forEach { it.shutdown() }
    }

    private fun answer(body: (RecordedRequest) -> MockResponse) = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = body(request)
    }
}
