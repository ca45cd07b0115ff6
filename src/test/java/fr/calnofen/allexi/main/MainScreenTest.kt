/*
 * Drives the main screen, BaseActivity hosting CommandFragment, against three local
 * MockWebServers: one for tokens, one for the radar and availability hub, and one for booking. The
 * booking server also answers the paths built on the google.api.base property. Setup points the
 * app at them through system properties. Teardown clears those and resets the statics on
 * CommandFragment and Variables, since the screen keeps its phase, markers, specifics, location
 * and login state there. The map is a GoogleMap around a Mockito delegate from mapDelegate, which
 * records added markers in markers. Signed-in tests route the booking server through the mutable
 * routes map, so a test changes an answer by writing a path into it, before or during the flow.
 */
package fr.calnofen.allexi.main

import android.view.View
import com.google.android.gms.internal.maps.zzx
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
import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.location.Address
import android.location.Location
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ListView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import fr.calnofen.allexi.adapter.PlacesAroundAdapter
import fr.calnofen.allexi.main.dialog.DuplicateTripDialog
import fr.calnofen.allexi.main.dialog.PoiDialog
import fr.calnofen.allexi.utils.FetchAddressIntentService
import fr.calnofen.allexi.utils.GeocoderWithAddresses
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertFalse
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private val auth = MockWebServer()
    private val hub = MockWebServer()
    private val server = MockWebServer()

    /**
     * Turns a lambda into a Dispatcher, so each server answers by looking at the request instead
     * of from a queue, whatever order requests come in.
     */
    private fun answer(body: (RecordedRequest) -> MockResponse) = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = body(request)
    }

    @Before
    fun pointTheServersAtThisMachine() {
        // Every token request gets the same token; the radar test checks it as the Bearer value.
        auth.dispatcher = answer { MockResponse().setBody("""{"access_token":"radar-token","expires_in":300}""") }
        hub.dispatcher = answer {
            // Only radar requests get taxis; anything else on the hub is a 404.
            if (it.path!!.startsWith("/api/radar")) MockResponse().setBody(
                """[{"cabId":"12","latitude":43.125,"longitude":5.93,"companyName":"Taxis Toulon"},
                   {"cabId":"40","latitude":43.12,"longitude":5.925,"companyName":"Taxis Toulon"}]""")
            else MockResponse().setResponseCode(404)
        }
        server.dispatcher = answer {
            // Until a test replaces this dispatcher, the booking server answers only the estimate.
            if (it.path == "/api/booking/estimate") MockResponse().setBody("""{"price":23.5,"priceId":"q-7"}""")
            else MockResponse().setResponseCode(404)
        }
        auth.start()
        hub.start()
        server.start()
        System.setProperty("server.host.name", server.url("").toString().trimEnd('/'))
        // The booking server also takes the requests built on this base, which is why the
        // signed-in routes include /place/nearbysearch/json.
        System.setProperty("google.api.base", server.url("").toString().trimEnd('/'))
        System.setProperty("auth.host.name", auth.url("").toString().trimEnd('/'))
        System.setProperty("hub.host.name", hub.url("").toString().trimEnd('/'))
        // A static, cleared so that no token from an earlier test is reused.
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
        // Settings set directly or loaded by one test would otherwise decide another test's price
        // estimate.
        Variables.SPE.settings = null
        // The screen's state outlives its fragment (companion): the next start is a first one again.
        CommandFragment.PANEL_CURRENT_PHASE = 0
        CommandFragment.mStartMarker = null
        CommandFragment.mEndMarker = null
        Variables.IS_LOGGED_IN = false
        // A static location set by one test would otherwise carry into the next.
        Variables.LOCATION = null
        // signedIn waits for CONTRAINT_MAP to fill, which only shows new specifics arrived if each
        // test starts with it empty.
        Variables.SPE.VEHICLE_MAP = arrayOf(); Variables.SPE.PASSENGERS_MAP = arrayOf(); Variables.SPE.CONTRAINT_MAP = arrayOf()
        Variables.SPE.PAYMENT_MAP = arrayOf(); Variables.SPE.INITIAL_PAYMENT_MAP = arrayOf()
    }

    /** The markers put on the map, in order. */
    private val markers = mutableListOf<zzx>()

    @Test
    fun mainScreenShowsTheTaxisAroundTheMapCentre() {
        // setup() creates, starts and resumes the activity, so the fragment is attached and has
        // its view.
        val controller = Robolectric.buildActivity(BaseActivity::class.java).setup()
        val fragment = controller.get().supportFragmentManager.findFragmentById(R.id.fragment_container)
        // CommandFragment keeps its live instance in a static, and that instance is the one in the
        // container.
        assertSame(CommandFragment.instance, fragment)
        assertTrue(fragment!!.childFragmentManager.findFragmentById(R.id.map) is TouchableMapFragment)
        // The first phase: the panel is down at its actions ("order a taxi").
        val view = fragment.requireView()
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, view.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout).panelState)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.bottom_sheet).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.bottom_sheet_actions).visibility)

        val delegate = mapDelegate(markers)
        // The test calls onMapReady itself, handing over a map backed by the mock delegate.
        CommandFragment.instance.onMapReady(GoogleMap(delegate))
        val markers = ArgumentCaptor.forClass(MarkerOptions::class.java)
        // Markers follow the radar answer, so the looper is idled until the delegate has had two
        // addMarker calls.
        idleMainLooperUntil { Mockito.mockingDetails(delegate).invocations.count { it.method.name == "addMarker" } == 2 }
        Mockito.verify(delegate, Mockito.times(2)).addMarker(markers.capture())
        // One marker per taxi in the hub's answer, at its coordinates and in the answer's order.
        assertEquals(listOf(LatLng(43.125, 5.93), LatLng(43.12, 5.925)), markers.allValues.map { it.position })

        val radar = hub.takeRequest()
        // The radar is asked around 43.1242, 5.928; the radius value is not checked.
        assertTrue(radar.path, radar.path!!.startsWith("/api/radar?latitude=43.1242&longitude=5.928&radius="))
        assertEquals("Bearer radar-token", radar.getHeader("Authorization"))
        controller.pause().stop().destroy()
    }

    @Test
    fun orderingNowShowsThePriceEstimateForTheChosenTrip() {
        // Settings are set on the static directly, because this test does not sign in and no
        // specifics are loaded.
        Variables.SPE.settings = Gson().fromJson("""{"estimatePrice":true}""", Settings::class.java)
        val controller = Robolectric.buildActivity(BaseActivity::class.java).setup()
        val fragment = CommandFragment.instance
        fragment.onMapReady(GoogleMap(mapDelegate(markers)))
        val view = fragment.requireView()

        // true sets the departure; the departure field is filled asynchronously.
        fragment.setSearchBarFromPlaceModel(PlaceModel().apply { street = "Place de la Liberté"; latitude = 43.1242; longitude = 5.928 }, true)
        idleMainLooperUntil { controller.get().findViewById<TextView>(R.id.depart).text.isNotEmpty() }
        view.findViewById<View>(R.id.button_commander_now).performClick()
        // Ordering now moves the panel to phase 1.
        assertEquals(1, CommandFragment.PANEL_CURRENT_PHASE)

        // false sets the destination. With both ends known and estimatePrice on, the estimate is
        // requested.
        fragment.setSearchBarFromPlaceModel(PlaceModel().apply { street = "Gare de Toulon"; latitude = 43.1285; longitude = 5.9297 }, false)
        // 23.5 is shown French style, with a decimal comma and the euro sign after it.
        idleMainLooperUntil { view.findViewById<TextView>(R.id.price).text == "23,50 €" }
        assertEquals("23,50 €", view.findViewById<TextView>(R.id.price).text)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.price_container).visibility)
        // The priceId from the estimate is kept on the fragment.
        assertEquals("q-7", fragment.priceId)
        var estimate = server.takeRequest()
        // Other requests can reach the booking server first and get 404s, so they are skipped.
        while (estimate.path != "/api/booking/estimate") estimate = server.takeRequest()
        // The estimate's JSON body carries the departure's coordinates from the first place and
        // the destination's from the second.
        val asked = JSONObject(estimate.body.readUtf8())
        assertEquals(43.1242, asked.getDouble("departureLatitude"), 1e-9)
        assertEquals(5.9297, asked.getDouble("destinationLongitude"), 1e-9)
        controller.pause().stop().destroy()
    }

    // ---- Ordering, signed in: the booking server answers the paths of [routes], 404 otherwise.

    private val specifics = """{"statusCode":200,"settings":{"heureservicedebut":"00:00","heureservicefin":"00:00"},
        "list":{"spe1":{"values":[{"id":21,"label":"Espèces"},{"id":3,"label":"CB à bord"},{"id":1,"label":"En compte"}]},
        "spe2":{"values":[{"id":22,"label":"Berline"},{"id":23,"label":"Van"}]},
        "spe3":{"values":[{"id":5,"label":"1 à 3"},{"id":6,"label":"4"}]},
        "spe4":{"values":[{"id":14,"label":"Petit animal"}]},"spe5":{"values":[]}}}"""
    /**
     * Answers keyed by bare path, since signedIn drops query strings; a path not in the map gets a
     * 404. The specifics answer sets service hours of 00:00 to 00:00. Its lists carry ids for
     * payment (spe1), vehicle (spe2), passengers (spe3) and constraints (spe4).
     */
    private val routes = mutableMapOf("/api/specifics" to MockResponse().setBody(specifics), "/api/favorites" to MockResponse().setBody("[]"))
    /**
     * Created on first use, so every onMapReady call within one test gets the same delegate.
     */
    private val delegate by lazy { mapDelegate(markers) }

    private fun signedIn(): ActivityController<BaseActivity> {
        // Replaces the estimate-only dispatcher with the routes map.
        server.dispatcher = answer { routes[it.path!!.substringBefore('?')] ?: MockResponse().setResponseCode(404) }
        // Set before the activity is built, so the screen starts signed in.
        Variables.IS_LOGGED_IN = true
        val controller = Robolectric.buildActivity(BaseActivity::class.java).setup()
        // count() only pulls the sequence until nextStartedActivityForResult is null, which
        // empties the shadow's queue. A later peek then sees only what the test itself triggered.
        generateSequence { shadowOf(controller.get()).nextStartedActivityForResult }.count() // the first start's introduction
        CommandFragment.instance.onMapReady(GoogleMap(delegate))
        // The specifics answer fills CONTRAINT_MAP, so once it is non-empty the order options are
        // ready.
        idleMainLooperUntil { Variables.SPE.CONTRAINT_MAP.isNotEmpty() }
        return controller
    }

    /** The next request to [path] (those before it are passed over). */
    private fun MockWebServer.sent(path: String): RecordedRequest {
        var found: RecordedRequest? = null
        idleMainLooperUntil {
            // With a zero timeout, takeRequest returns null when nothing is queued, which ends the
            // sequence. The requests passed over are consumed.
            found = generateSequence { takeRequest(0, TimeUnit.SECONDS) }.firstOrNull { it.path!!.substringBefore('?') == path }
            found != null
        }
        return found ?: throw AssertionError("nothing sent to $path")
    }

    /**
     * Looks the id up in the fragment's current view on each call.
     */
    private fun <T : View> find(id: Int): T = CommandFragment.instance.requireView().findViewById(id)

    private fun place(street: String, lat: Double, lng: Double) = PlaceModel().apply { this.street = street; latitude = lat; longitude = lng; city = "Toulon" }

    /**
     * The departure field is looked up through the activity each time, from its window rather than
     * the fragment's view.
     */
    private val depart get() = Variables.BASE_ACTIVITY.findViewById<TextView>(R.id.depart)

    /**
     * Messages are read from the latest dialog's text view; null when there is no dialog or no
     * such view.
     */
    private fun toast() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(com.facebook.R.id.text)?.text?.toString()

    /**
     * This view followed by all its descendants, depth first.
     */
    private fun View.all(): Sequence<View> = sequenceOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.all() } ?: emptySequence())

    /** Lays the screen out (lists make their rows) and taps [row] of the list under [root] that [list] picks. */
    private fun tapRow(root: View, row: Int, list: (RecyclerView) -> Boolean): View {
        // 1 shl 30 is MeasureSpec.EXACTLY, so the root is measured at exactly 1080 by 1920 and
        // laid out there. Without a layout pass, RecyclerViews create no view holders to tap.
        root.rootView.run { measure(1080 or (1 shl 30), 1920 or (1 shl 30)); layout(0, 0, 1080, 1920) }
        // Takes the first RecyclerView the predicate accepts. The view holder is null, and the !!
        // fails, if that row is not laid out.
        return root.all().filterIsInstance<RecyclerView>().first(list)
            .findViewHolderForAdapterPosition(row)!!.itemView.also { it.performClick() }
    }

    /** The departure set, "order now" tapped, [beforeDestination] done, the destination set: the order panel is up. */
    private fun orderFromTo(beforeDestination: () -> Unit = {}) {
        CommandFragment.instance.setSearchBarFromPlaceModel(place("Place de la Liberté", 43.1242, 5.928), true)
        idleMainLooperUntil { depart.text.isNotEmpty() }
        find<View>(R.id.button_commander_now).performClick()
        // Runs after order now but before the destination, so a test can act while the destination
        // is still empty.
        beforeDestination()
        CommandFragment.instance.setSearchBarFromPlaceModel(place("Gare de Toulon", 43.1285, 5.9297), false)
        // Setting the destination places the end marker, which the helper waits for.
        idleMainLooperUntil { CommandFragment.mEndMarker != null }
    }

    private fun ok(body: String) = MockResponse().setBody(body)

    @Test
    fun aDeparturePickedInTheSearchGetsItsMarker() {
        // The single place the departure search will list.
        routes["/place/nearbysearch/json"] = ok("""{"results":[{"place_id":"p-port","name":"Gare & Port","vicinity":"Quai Cronstadt",
            "geometry":{"location":{"lat":43.1205,"lng":5.934}},"types":["point_of_interest"]}]}""")
        val controller = signedIn()
        orderFromTo()
        Variables.LOCATION = Location("gps").apply { latitude = 43.1242; longitude = 5.928 }
        depart.performClick()
        find<EditText>(R.id.edit_text_address).setText("Gare & Port")
        // The typed text reaches the places search as its keyword, with & intact once the query
        // parameter is decoded.
        assertEquals("Gare & Port", server.sent("/place/nearbysearch/json").requestUrl!!.queryParameter("keyword"))
        // Waits for the nearby-places list to hold the one answered result.
        idleMainLooperUntil { Variables.BASE_ACTIVITY.window.decorView.all().any { (it as? RecyclerView)?.adapter is PlacesAroundAdapter && it.adapter!!.itemCount == 1 } }
        tapRow(CommandFragment.instance.requireView(), 0) { it.adapter is PlacesAroundAdapter }
        // Choosing the result moves the start marker there, and the departure text takes its
        // vicinity.
        idleMainLooperUntil { CommandFragment.mStartMarker?.position == LatLng(43.1205, 5.934) }
        assertEquals(LatLng(43.1205, 5.934), CommandFragment.mStartMarker?.position)
        assertTrue(depart.text.toString(), depart.text.contains("Quai Cronstadt"))
        controller.pause().stop().destroy()
    }

    @Test
    fun bookingNowSendsWhatWasChosenAndKeepsTheTrip() {
        // No existing bookings, so the order is not held up as a duplicate.
        routes["/api/booking/read"] = ok("""{"bookings":[]}""")
        routes["/api/booking"] = ok("""{"statusCode":200,"booking":{"id":5120}}""")
        val controller = signedIn()
        orderFromTo()
        find<View>(R.id.car_type_van).performClick()
        assertEquals(View.VISIBLE, find<View>(R.id.car_type_van).findViewById<View>(R.id.car_type_check).visibility)
        find<View>(R.id.passengers).performClick()
        // The passenger choice opens a popup list; item 1 is the second value, 4.
        shadowOf(controller.get().application).latestPopupWindow.contentView.all().filterIsInstance<ListView>().first().run { performItemClick(this, 1, 1) }
        assertEquals("4", find<TextView>(R.id.text_passengers).text)
        (tapRow(CommandFragment.instance.requireView(), 0) { it.id == R.id.recycler_constraints }.findViewById<CheckBox>(R.id.constraint_check)).performClick()
        find<View>(R.id.payment_cb_onboard).performClick()
        assertEquals(controller.get().getString(R.string.payment_cb_onboard), find<TextView>(R.id.header_payment_text).text)
        // Tapping order_layout sends the order.
        find<View>(R.id.order_layout).performClick()

        val sent = JSONObject(server.sent("/api/booking").body.readUtf8())
        // The ids of the van (23), 4 passengers (6), the constraint (14) and CB à bord (3), in
        // that order.
        assertEquals("[23,6,14,3]", sent.getJSONArray("specifics").toString())
        assertEquals("Place de la Liberté", sent.getJSONObject("departure").getString("street"))
        assertEquals("43.1285", sent.getString("destinationLatitude"))
        // Ordering now leaves the date null or absent.
        assertTrue(sent.isNull("date"))
        // Phase 3 follows an accepted booking.
        idleMainLooperUntil { CommandFragment.PANEL_CURRENT_PHASE == 3 }
        assertEquals(3, CommandFragment.PANEL_CURRENT_PHASE)
        // The booking id becomes the current trip, and the trip is saved in the local database
        // with the destination in its text.
        assertEquals("5120", BaseActivity.mPreferences.getString("current_trip", ""))
        CommandFragment.instance.mDatabase!!.readableDatabase.rawQuery("SELECT to_str FROM current_trips WHERE trip_id = '5120'", null).use {
            assertTrue(it.moveToFirst()); assertTrue(it.getString(0).contains("Gare de Toulon"))
        }
        controller.pause().stop().destroy()
    }

    @Test
    fun bookingLaterSendsItsDateConfirmsItAndAddsItToTheCalendar() {
        routes["/api/booking/read"] = ok("""{"bookings":[]}""")
        routes["/api/booking"] = ok("""{"statusCode":200,"booking":{"id":5121}}""")
        // Registers the Calendars provider below under the calendar authority, so the events the
        // screen inserts land in its list.
        val calendar = Robolectric.setupContentProvider(Calendars::class.java, CalendarContract.AUTHORITY)
        // Granted so the screen is allowed to read calendars and add the event.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // 1 is the only calendar id the Calendars provider reports.
        prefs.calendar = 1
        val controller = signedIn()
        CommandFragment.instance.setSearchBarFromPlaceModel(place("Place de la Liberté", 43.1242, 5.928), true)
        idleMainLooperUntil { depart.text.isNotEmpty() }
        find<View>(R.id.button_commander_resa).performClick()
        // Booking later moves the panel to phase 2 rather than 1.
        assertEquals(2, CommandFragment.PANEL_CURRENT_PHASE)
        find<View>(R.id.bottomsheet_head_resa).performClick()
        idleMainLooperUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // DatePicker months count from 0, so this is 14 May 2031, at 09:30.
        picker.findViewById<DatePicker>(R.id.date_picker)!!.updateDate(2031, 4, 14)
        picker.findViewById<TimePicker>(R.id.time_picker)!!.run { hour = 9; minute = 30 }
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        find<View>(R.id.payment_especes).performClick()
        find<View>(R.id.order_layout).performClick()

        // The date is sent as local date and time text, to the second.
        assertEquals("2031-05-14 09:30:00", JSONObject(server.sent("/api/booking").body.readUtf8()).getString("date"))
        idleMainLooperUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.order_end_message) != null }
        assertEquals(controller.get().getString(R.string.booking_saved_desc, controller.get().getString(R.string.app_name)),
            ShadowDialog.getLatestDialog()!!.findViewById<TextView>(R.id.order_end_message).text)
        CommandFragment.instance.mDatabase!!.readableDatabase.rawQuery("SELECT * FROM current_trips WHERE trip_id = '5121'", null).use { assertTrue(it.moveToFirst()) }
        val event = calendar.events.single()
        // clear() zeroes every field first, so the expected start is exactly 09:30 that day in
        // Paris time, in epoch milliseconds.
        assertEquals(Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris")).apply { clear(); set(2031, 4, 14, 9, 30) }.timeInMillis,
            event.getAsLong(CalendarContract.Events.DTSTART))
        assertTrue(event.getAsString(CalendarContract.Events.EVENT_LOCATION).contains("Place de la Liberté"))
        controller.pause().stop().destroy()
    }

    /** The phone's calendars: one (id 1), which keeps the events added to it. */
    class Calendars : ContentProvider() {
        /**
         * Every inserted row is kept in order; the test reads the single event from here.
         */
        val events = mutableListOf<ContentValues>()
        override fun onCreate() = true
        /**
         * Any query gets the same single row, _ID 1.
         */
        override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(CalendarContract.Calendars._ID)).apply { addRow(arrayOf(1L)) }
        /**
         * The returned uri ends with the new row count, which serves as the event's id.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri { events += values!!; return Uri.withAppendedPath(uri, "${events.size}") }
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0
    }

    @Test
    fun aNewTripHidesThePriceUntilItsEstimateAndAFailedOneShowsNone() {
        // Turns on estimatePrice inside the specifics settings.
        routes["/api/specifics"] = ok(specifics.replace(""""settings":{""", """"settings":{"estimatePrice":true,"""))
        routes["/api/booking/estimate"] = ok("""{"price":23.5,"priceId":"q-7"}""")
        val controller = signedIn()
        orderFromTo()
        idleMainLooperUntil { find<View>(R.id.price_container).visibility == View.VISIBLE }
        // The next estimate fails.
        routes["/api/booking/estimate"] = MockResponse().setResponseCode(500)
        CommandFragment.instance.setSearchBarFromPlaceModel(place("Plage du Mourillon", 43.108, 5.94), false)
        // A new destination shows the loader and hides the earlier price straight away.
        idleMainLooperUntil { find<View>(R.id.price_loader).visibility == View.VISIBLE }
        assertEquals(View.GONE, find<View>(R.id.price_container).visibility)
        idleMainLooperUntil { find<View>(R.id.price_loader).visibility == View.GONE }
        assertEquals(View.GONE, find<View>(R.id.price_container).visibility)
        // After the failure no price is shown and no priceId is kept.
        assertEquals(null, CommandFragment.instance.priceId)
        controller.pause().stop().destroy()
    }

    @Test
    fun ordersRefusedShowWhy() {
        // Formats Paris wall-clock time as HH:mm for the service hours below.
        val paris = SimpleDateFormat("HH:mm", Locale.FRANCE).apply { timeZone = TimeZone.getTimeZone("Europe/Paris") }
        val now = System.currentTimeMillis()
        // Service starts one hour from now and ends two hours from now, so now is outside the
        // hours.
        val hours = arrayOf(paris.format(Date(now + 3_600_000)), paris.format(Date(now + 7_200_000)))
        // Also makes a destination required.
        routes["/api/specifics"] = ok(specifics.replace(""""00:00","heureservicefin":"00:00"""",
            """"${hours[0]}","heureservicefin":"${hours[1]}","destinationRequired":true"""))
        routes["/api/booking/read"] = ok("""{"bookings":[]}""")
        val controller = signedIn()
        orderFromTo {
            // With the destination required, its field's hint says so, and ordering without one is
            // refused.
            assertEquals(controller.get().getString(R.string.dest_address_req), controller.get().findViewById<TextView>(R.id.arrivee).hint)
            find<View>(R.id.order_layout).performClick()
            assertEquals(controller.get().getString(R.string.dest_empty_error), toast())
        }
        // Next refusal: no payment method has been chosen.
        find<View>(R.id.order_layout).performClick()
        assertEquals(controller.get().getString(R.string.payment_method_error), toast())
        find<View>(R.id.payment_especes).performClick()
        find<View>(R.id.order_layout).performClick()
        // Next refusal: the service hours, which the message quotes.
        assertEquals(controller.get().getString(R.string.error_timetable, hours[0], hours[1]), toast())

        // Empty settings lift the hours and the destination requirement, so the next orders reach
        // the server.
        Variables.SPE.settings = Gson().fromJson("{}", Settings::class.java)
        // A body statusCode of 400.6 gives the destination-address error; an HTTP 500 gives the
        // try-later one.
        for ((answer, message) in listOf(ok("""{"statusCode":"400.6"}""") to R.string.error_dest_address,
                MockResponse().setResponseCode(500) to R.string.error_try_later)) {
            routes["/api/booking"] = answer
            if (CommandFragment.PANEL_CURRENT_PHASE == 0) find<View>(R.id.button_commander_now).performClick() // back after an error
            find<View>(R.id.order_layout).performClick()
            // Waits until the order has actually reached the server before looking for its
            // message.
            server.sent("/api/booking")
            idleMainLooperUntil { toast() == controller.get().getString(message) }
            assertEquals(controller.get().getString(message), toast())
        }
        controller.pause().stop().destroy()
    }

    @Test
    fun aDuplicateTripAsksTheUserFirst() {
        // One booking, id 77, ten minutes from now, which the new order is checked against.
        routes["/api/booking/read"] = ok("""{"bookings":[{"axygestId":"77","timestamp":${System.currentTimeMillis() + 600_000}}]}""")
        routes["/api/booking"] = ok("""{"statusCode":200,"booking":{"id":5122}}""")
        val controller = signedIn()
        orderFromTo()
        find<View>(R.id.payment_especes).performClick()
        // The first answer is no, then yes.
        for (answer in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            if (CommandFragment.PANEL_CURRENT_PHASE == 0) find<View>(R.id.button_commander_now).performClick() // back after the "no"
            find<View>(R.id.order_layout).performClick()
            // The question is a DuplicateTripDialog activity started for result, and receiveResult
            // gives the screen the answer.
            idleMainLooperUntil { shadowOf(controller.get()).peekNextStartedActivityForResult() != null }
            val asked = shadowOf(controller.get()).nextStartedActivityForResult
            assertEquals(DuplicateTripDialog::class.java.name, asked.intent.component!!.className)
            assertTrue(asked.intent.getStringExtra("duplicateTrip")!!.contains("77"))
            shadowOf(controller.get()).receiveResult(asked.intent, answer, null)
            ShadowLooper.idleMainLooper()
        }
        server.sent("/api/booking") // once: after the "yes", not after the "no"
        // Drains what is left with a zero timeout; any further booking request here would mean the
        // no also sent one.
        assertEquals(0, generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.count { it.path == "/api/booking" })
        controller.pause().stop().destroy()
    }

    @Test
    fun coverageFollowsTheRadarRoundsAndTheTaxisMove() {
        // Flips the hub's answer between the two radar rounds.
        var covered = false
        hub.dispatcher = answer {
            // A 206 with taxis listed shows the no-coverage sheet instead of the actions.
            if (!covered) MockResponse().setResponseCode(206).setBody(
                """[{"cabId":"12","latitude":43.125,"longitude":5.93,"companyName":"Taxis Toulon"},
                   {"cabId":"40","latitude":43.12,"longitude":5.925,"companyName":"Taxis Toulon"}]""")
            else ok("""[{"cabId":"12","latitude":43.128,"longitude":5.935,"companyName":"Taxis Toulon"}]""")
        }
        val controller = Robolectric.buildActivity(BaseActivity::class.java).setup()
        CommandFragment.instance.onMapReady(GoogleMap(delegate))
        // Waits for both the sheet and the two taxi markers.
        idleMainLooperUntil { find<View>(R.id.bottom_sheet_no_coverage).visibility == View.VISIBLE && markers.size == 2 }
        assertEquals(View.VISIBLE, find<View>(R.id.bottom_sheet_no_coverage).visibility)
        assertEquals(View.GONE, find<View>(R.id.bottom_sheet_actions).visibility)

        covered = true
        CommandFragment.instance.requestRadar() // the radar thread's next round
        idleMainLooperUntil { find<View>(R.id.bottom_sheet_actions).visibility == View.VISIBLE }
        assertEquals(View.GONE, find<View>(R.id.bottom_sheet_no_coverage).visibility)
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS) // the move's animation
        val moved = LatLng(43.128, 5.935)
        // Some call on taxi 12's marker took the new position as its only argument.
        assertTrue(Mockito.mockingDetails(markers[0]).invocations.any { it.arguments.contentEquals(arrayOf(moved)) })
        Mockito.verify(markers[1]).zzn() // taxi 40, no longer listed: its marker is removed
        // No marker was added: taxi 12's was moved rather than replaced.
        assertEquals(2, markers.size)
        controller.pause().stop().destroy()
    }

    @Test
    fun paymentRowsFollowTheAvailableAnswerAndOnAccountHours() {
        val paris = SimpleDateFormat("HH:mm", Locale.FRANCE).apply { timeZone = TimeZone.getTimeZone("Europe/Paris") }
        val now = System.currentTimeMillis()
        // A service code and a profile that allow deferred payment only in a window from one to
        // two hours from now.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("service_code", "S-83")
            .putString("profile", """{"deferredPayment":1,"timetables":{"items":[{"start":"${paris.format(Date(now + 3_600_000))}",
                "end":"${paris.format(Date(now + 7_200_000))}"}]}}""").commit()
        routes["/api/specifics"] = ok(specifics.replace(""""settings":{""", """"settings":{"multiGroups":true,"""))
        hub.dispatcher = answer {
            // The only company offers cash and on-account payment, but not CB on board.
            if (it.path!!.startsWith("/api/available")) ok("""[{"id":3,"name":"Taxis Toulon","specificities":[{"id":21,"label":"Espèces"},{"id":1,"label":"En compte"}]}]""")
            else ok("[]")
        }
        val controller = signedIn()
        CommandFragment.instance.requestRadar() // a round with the specifics there asks what is available
        // The CB row hides once the availability answer is applied.
        idleMainLooperUntil { find<View>(R.id.payment_cb_onboard).visibility == View.GONE }
        // Reads the first hub request (waiting up to 5 s), then whatever else is queued, looking
        // for the availability request made around the departure.
        assertTrue(hub.takeRequest(5, TimeUnit.SECONDS)!!.path!!.let { generateSequence(it) { hub.takeRequest(0, TimeUnit.SECONDS)?.path } }.any { it.startsWith("/api/available?latitude=43.1242&longitude=5.928") })
        assertEquals(View.GONE, find<View>(R.id.payment_cb_onboard).visibility)
        assertEquals(View.VISIBLE, find<View>(R.id.payment_especes).visibility)
        val onAccount = find<View>(R.id.payment_method_en_compte)
        assertEquals(View.VISIBLE, onAccount.visibility)
        // On account is shown but disabled, because now is outside the profile's window; tapping
        // it gives the blocked-payment message.
        assertFalse(onAccount.isEnabled)
        onAccount.performClick()
        assertEquals(controller.get().getString(R.string.error_payment_blocked), ShadowToast.getTextOfLatestToast())
        find<View>(R.id.payment_especes).performClick()
        assertEquals(controller.get().getString(R.string.payment_especes), find<TextView>(R.id.header_payment_text).text)
        controller.pause().stop().destroy()
    }

    @Test
    fun aPointOfInterestAroundTheDepartureCanTakeItsPlace() {
        // One point of interest near the departure.
        routes["/api/poi"] = ok("""[{"name":"Opéra de Toulon","vicinity":"Boulevard de Strasbourg","city":"Toulon","lat":43.1232,"lng":5.9305}]""")
        routes["/place/nearbysearch/json"] = ok("""{"results":[]}""")
        val controller = signedIn()
        // A departure a few metres from the point of interest.
        CommandFragment.instance.setSearchBarFromPlaceModel(place("Rue Jean Jaurès", 43.1231, 5.9301), true)
        idleMainLooperUntil { depart.text.isNotEmpty() }
        find<View>(R.id.button_commander_now).performClick()
        var poi: PoiDialog? = null
        // Waits until the POI dialog exists and its progress view has gone.
        idleMainLooperUntil {
            poi = controller.get().supportFragmentManager.findFragmentByTag("poi_dialog") as PoiDialog?
            poi?.view?.findViewById<View>(R.id.progress)?.visibility == View.GONE
        }
        // Picking the point moves the start marker to it and puts its name in the departure.
        tapRow(poi!!.requireView(), 0) { it.id == R.id.places }
        idleMainLooperUntil { CommandFragment.mStartMarker?.position == LatLng(43.1232, 5.9305) }
        assertEquals(LatLng(43.1232, 5.9305), CommandFragment.mStartMarker?.position)
        assertTrue(depart.text.toString(), depart.text.contains("Opéra de Toulon"))
        controller.pause().stop().destroy()
    }

    @Test
    @Config(shadows = [GeocoderWithAddresses::class])
    fun theDepartureFollowsTheMapCentre() {
        // The address the reverse geocoding finds.
        GeocoderWithAddresses.addresses = listOf(Address(Locale.FRANCE).apply {
            thoroughfare = "Rue d'Alger"; subThoroughfare = "7"; locality = "Toulon"; postalCode = "83000"
        })
        // The JobScheduler runs no job here: the service handles each work as it is enqueued.
        Mockito.mockStatic(FetchAddressIntentService::class.java).use { service ->
            service.`when`<Unit> { FetchAddressIntentService.enqueueWork(Mockito.any(), Mockito.any()) }.thenAnswer { call ->
                FetchAddressIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
                    .invoke(Robolectric.buildService(FetchAddressIntentService::class.java).create().get(), call.getArgument<Intent>(1))
            }
            // The static mock is active only inside use, so the whole flow runs within it.
            val controller = signedIn()
            val map = CommandFragment.instance.childFragmentManager.findFragmentById(R.id.map) as TouchableMapFragment
            // Touch then release is how the map fragment reports a drag; the departure then
            // follows the new centre.
            map.touchListener!!.onTouch()
            map.touchListener!!.onRelease()
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // the map settles
            idleMainLooperUntil { depart.text.isNotEmpty() }
            // The address is written house number first, then street.
            assertTrue(depart.text.toString(), depart.text.contains("7 Rue d'Alger"))
            controller.pause().stop().destroy()
        }
    }
}
