/*
 * Opens PoiDialog over a bare FragmentActivity for a fixed place and checks how it merges two
 * lists from one MockWebServer: nearby-search results under /maps/api/place/nearbysearch and
 * point-of-interest results from every other path. Setup points google.api.base and
 * server.host.name at that server, and tests swap nearbyReply or poiReply before opening to vary
 * the answers. open shows the dialog and idles until its progress bar is gone. rows lays out the
 * RecyclerView so its children exist. Each choice reaches answers through the onFinish callback.
 */
package fr.calnofen.allexi.main.dialog

import android.location.Address
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.components.MorePrecisionDialog
import fr.calnofen.allexi.idleMainLooperUntil
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.utils.GeocoderWithAddresses
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PoiDialogTest {

    private val server = MockWebServer()
    /**
     * All three places share longitude 5.93 with here, so distance comes from latitude alone.
     * Hôtel de ville is 0.0001° away (≈11 m), Opéra 0.0005° (≈56 m) and Gare 0.0012° (≈133 m),
     * which gives the asserted nearest-first order.
     */
    private var nearbyReply = MockResponse().setBody("""{"results":[
        {"place_id":"p1","name":"Opéra de Toulon","vicinity":"Boulevard de Strasbourg, Toulon",
         "geometry":{"location":{"lat":43.1255,"lng":5.93}},"types":["point_of_interest"]}]}""")
    private var poiReply = MockResponse().setBody("""[
        {"name":"Gare de Toulon","vicinity":"Place de l'Europe","city":"Toulon","lat":43.1262,"lng":5.93},
        {"name":"Hôtel de ville","vicinity":"Avenue de la République","city":"Toulon","lat":43.1251,"lng":5.93}]""")
    private val here = PlaceModel().apply {
        number = "1"; street = "Place de la Liberté"; city = "Toulon"; latitude = 43.125; longitude = 5.93
    }
    /**
     * Entries may be null: keeping the current place reports no choice.
     */
    private val answers = mutableListOf<PlaceModel?>()

    @Before
    fun pointBothServersAtThisMachine() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path!!.startsWith("/maps/api/place/nearbysearch")) nearbyReply else poiReply
        }
        server.start()
        // The base includes "/maps/api", so nearby-search requests reach the path the dispatcher
        // matches first.
        System.setProperty("google.api.base", server.url("/maps/api").toString())
        System.setProperty("server.host.name", server.url("").toString().trimEnd('/'))
    }

    @After
    fun stop() {
        System.clearProperty("google.api.base")
        System.clearProperty("server.host.name")
        server.shutdown()
    }

    /** Opens the dialog over an activity, as the booking screen does, and waits for both lists. */
    private fun open(): PoiDialog {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val dialog = PoiDialog(here, object : MorePrecisionDialog.MorePrecisionInterface {
            // Records only the place, ignoring listPoi.
            override fun onFinish(place: PlaceModel?, listPoi: String?) {
                answers += place
            }
        })
        dialog.show(activity.supportFragmentManager, "poi")
        // Safe calls keep polling while the dialog has no view yet.
        idleMainLooperUntil { dialog.view?.findViewById<ProgressBar>(R.id.progress)?.visibility == View.GONE }
        return dialog
    }

    private fun PoiDialog.rows(): List<View> {
        val places = requireView().findViewById<RecyclerView>(R.id.places)
        // RecyclerView creates its row views only once measured and laid out. The height is
        // unspecified so every row fits and becomes a child.
        places.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        places.layout(0, 0, 1080, places.measuredHeight)
        return (0 until places.childCount).map { places.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun PoiDialog.selectPoiVisibility() = requireView().findViewById<View>(R.id.desc_select_poi).visibility

    @Test
    fun listsNearbyPlacesAndServerPoisNearestFirst() {
        val dialog = open()

        val rows = dialog.rows()
        assertEquals(listOf("Hôtel de ville", "Opéra de Toulon", "Gare de Toulon"), rows.map { it.text(R.id.desc) })
        // The extra text joins vicinity and city after a leading space.
        assertEquals(" Avenue de la République Toulon", rows[0].text(R.id.desc_more))
        assertEquals("11 m", rows[0].text(R.id.distance))
        assertEquals(View.VISIBLE, dialog.selectPoiVisibility())
        val current = dialog.requireView().findViewById<View>(R.id.current_place)
        assertEquals(" 1 Place de la Liberté", current.text(R.id.desc))
        // The current place is shown as number and street, without a distance.
        assertEquals(View.GONE, current.findViewById<View>(R.id.distance).visibility)

        // The two requests may arrive in either order, so both are taken and the /api/poi one is
        // picked. takeRequest blocks until each arrives.
        val poiRequest = List(2) { server.takeRequest() }.single { it.path!!.startsWith("/api/poi") }.requestUrl!!
        assertEquals("43.125", poiRequest.queryParameter("latitude"))
        assertEquals("5.93", poiRequest.queryParameter("longitude"))
        assertEquals("100", poiRequest.queryParameter("radius"))
    }

    @Test
    @Config(shadows = [GeocoderWithAddresses::class])
    fun aTappedPoiIsHandedBackOnceWithItsAddressAndTheDialogCloses() {
        GeocoderWithAddresses.addresses = listOf(Address(Locale.FRANCE).apply {
            thoroughfare = "Avenue de la République"; subThoroughfare = "12"; locality = "Toulon"; postalCode = "83000"
        })
        val dialog = open()

        dialog.rows()[0].performClick()
        idleMainLooperUntil { answers.isNotEmpty() }
        // The extra idle runs the dismissal queued after the callback, so the dialog is gone when
        // checked.
        ShadowLooper.idleMainLooper()

        val place = answers.single()!!
        assertEquals("Hôtel de ville", place.name)
        assertTrue(place.isPOI)
        assertEquals("12", place.number)
        assertEquals("83000", place.zipCode)
        assertNull(dialog.dialog)
    }

    @Test
    fun aPoiTheGeocoderCannotPlaceIsHandedBackAsListed() {
        val dialog = open()

        // Row 2 is Gare de Toulon. Without the address shadow, it comes back with its listed
        // street and no postal code.
        dialog.rows()[2].performClick()
        idleMainLooperUntil { answers.isNotEmpty() }

        val place = answers.single()!!
        assertEquals("Gare de Toulon", place.name)
        assertEquals("Place de l'Europe", place.street)
        assertNull(place.zipCode)
    }

    @Test
    fun aServerPoiWithoutCoordinatesIsLeftOut() {
        // The first entry's latitude is not a number and it has no longitude, so only Opéra (≈56
        // m) and Gare (≈133 m) remain.
        poiReply = MockResponse().setBody("""[{"name":"Sans position","vicinity":"Toulon","lat":"?"},
            {"name":"Gare de Toulon","vicinity":"Place de l'Europe","city":"Toulon","lat":43.1262,"lng":5.93}]""")

        assertEquals(listOf("Opéra de Toulon", "Gare de Toulon"), open().rows().map { it.text(R.id.desc) })
    }

    @Test
    fun aDialogRecreatedByTheSystemClosesItself() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        PoiDialog(here, object : MorePrecisionDialog.MorePrecisionInterface {
            override fun onFinish(place: PlaceModel?, listPoi: String?) {}
        }).show(controller.get().supportFragmentManager, "poi")
        ShadowLooper.idleMainLooper()

        // After the system recreates the activity, the dialog must not be restored under its tag.
        controller.recreate()
        ShadowLooper.idleMainLooper()
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("poi"))
    }

    @Test
    fun aServerErrorKeepsTheNearbyPlacesAndStopsTheSpinner() {
        // A 500 on the point-of-interest list leaves only the nearby result, and the select hint
        // stays shown.
        poiReply = MockResponse().setResponseCode(500)
        val dialog = open()

        assertEquals(listOf("Opéra de Toulon"), dialog.rows().map { it.text(R.id.desc) })
        assertEquals(View.VISIBLE, dialog.selectPoiVisibility())
    }

    @Test
    fun withNothingAroundOnlyTheCurrentPlaceIsOfferedAndKeepingItReportsNoChoice() {
        // Both lists are empty: no rows and no hint. Tapping the current place reports null and
        // closes the dialog.
        nearbyReply = MockResponse().setResponseCode(500)
        poiReply = MockResponse().setBody("[]")
        val dialog = open()

        assertEquals(0, dialog.rows().size)
        assertEquals(View.GONE, dialog.selectPoiVisibility())

        dialog.requireView().findViewById<View>(R.id.current_place).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf<PlaceModel?>(null), answers)
        assertNull(dialog.dialog)
    }
}
