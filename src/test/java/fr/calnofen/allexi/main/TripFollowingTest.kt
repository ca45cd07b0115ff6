/*
 * Follows a booked trip on the main screen and exercises the card-payment row. LocalServers
 * answers booking reads, cancels, the card account and the preferred-card call from volatile
 * fields that each test rewrites mid-run, and logs every request as "METHOD path" in asked. launch
 * builds BaseActivity and hands CommandFragment a GoogleMap. booked puts the screen where a
 * successful booking leaves it. checkRound asks the app's trip-check thread for an immediate
 * round. Tests then idle the main looper until the expected view or state appears. Teardown
 * destroys the activity if it is still alive and resets the static fields of Variables,
 * CheckCommingTripsStateThread and CommandFragment, which would otherwise carry over to the next
 * test.
 */
package fr.calnofen.allexi.main

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.google.android.gms.maps.GoogleMap
import com.google.gson.Gson
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.idleMainLooperUntil
import fr.calnofen.allexi.main.dialog.ToastErrorDialog
import fr.calnofen.allexi.helper.AlertHelper
import fr.calnofen.allexi.model.Spe
import fr.calnofen.allexi.model.TripList
import fr.calnofen.allexi.network.AkosCbRequest
import fr.calnofen.allexi.threads.CheckCommingTripsStateThread
import fr.calnofen.allexi.utils.Variables
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The main screen following a booked trip (taxi found, taxi moving, cancel, end) and the in-app card payment row. */
@RunWith(RobolectricTestRunner::class)
class TripFollowingTest {

    /**
     * These four fields are volatile because the test thread writes them while the server thread
     * reads them to build its answers.
     */
    @Volatile private var trip = taxi(3)
    @Volatile private var cancelAnswer = ""
    @Volatile private var user = cardUser(preferred = "c1")
    @Volatile private var preferredCode = 200
    /**
     * A copy-on-write list, so the test can iterate it while the server thread appends.
     */
    private val asked = CopyOnWriteArrayList<String>()
    private val servers = LocalServers({ MockResponse().setBody("[]") }) {
        asked.add(it.method + " " + it.path)
        when {
            // Branches are tried in order. The read uses startsWith because it carries "?id=…",
            // while cancels take the form "/api/booking/<id>/cancel".
            it.path!!.startsWith("/api/booking/read") -> MockResponse().setBody(trip)
            it.path!!.endsWith("/cancel") -> MockResponse().setBody(cancelAnswer)
            it.path == "/api/akoscb/user" -> MockResponse().setBody(user)
            // A 200 also flips the account so c2 is preferred on the next read, as a real change
            // would. Any other code leaves the account as it was.
            it.path!!.endsWith("/preferred") -> MockResponse().setResponseCode(preferredCode)
                .also { if (preferredCode == 200) user = cardUser(preferred = "c2") }
            else -> MockResponse().setResponseCode(404)
        }
    }
    /**
     * The same default preferences in which the tests seed current_trip and app_state and where
     * they read current_trip, last_trip and akoscb_user.
     */
    private val preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    private lateinit var controller: ActivityController<BaseActivity>
    /**
     * A getter, so each use reads whatever CommandFragment.instance holds at that moment.
     */
    private val fragment get() = CommandFragment.instance
    private val view get() = fragment.requireView()

    @Before
    fun start() {
        servers.start()
        standInMapsLibrary()
    }

    @After
    fun stop() {
        // Every test calls launch, so controller is set by now. The card test destroys the
        // activity itself, hence the check.
        if (!controller.get().isDestroyed) controller.pause().stop().destroy()
        servers.shutdown()
        Variables.IS_LOGGED_IN = false
        Variables.SPE.PAYMENT_MAP = arrayOf()
        CheckCommingTripsStateThread.onCheck = null
        CommandFragment.PANEL_CURRENT_PHASE = 0
        CommandFragment.mStartMarker = null
        CommandFragment.mEndMarker = null
    }

    /**
     * Coordinates default to 0.0 for states whose position the test does not check.
     */
    private fun taxi(state: Int, latitude: Double = 0.0, longitude: Double = 0.0) = """{"taxi":"12","state":$state,"eta":"4",
        "brand":"Peugeot","model":"508","color":"Blanc","driverLatitude":$latitude,"driverLongitude":$longitude}"""

    /**
     * Exactly one card is preferred when preferred is "c1" or "c2", and none for any other value.
     */
    private fun cardUser(preferred: String) = """{"blocked":false,"visiblesCards":[
        {"id":"c1","alias":"Perso","lastDigits":"1234","type":"VISA","expirationDate":1893456000000,"preferredCard":${preferred == "c1"}},
        {"id":"c2","alias":"Pro","lastDigits":"5678","type":"VISA","expirationDate":1893456000000,"preferredCard":${preferred == "c2"}}]}"""

    private fun launch() {
        controller = Robolectric.buildActivity(BaseActivity::class.java).setup()
        // onMapReady is called directly with a map built on mapDelegate().
        fragment.onMapReady(GoogleMap(mapDelegate()))
    }

    /** Where a booking answered 200 leaves the screen: the trip stored, its alert up, the panel searching a taxi. */
    private fun booked(id: String) {
        // commit writes synchronously, so the stored trip id is in place before the alert and
        // panel change below.
        preferences.edit().putString("current_trip", id).commit()
        // The alert carries the same text the panel shows, as the test below asserts for both.
        AlertHelper.init(437649).start(RuntimeEnvironment.getApplication(), TripList.Booking(), "Recherche d'un taxi…", true)
        // Phase 3 is the searching panel, with its progress bar and cancel button shown.
        fragment.setPanelPhase(3)
    }

    /** Asks the trip check for a round at once (as following a trip does), until [done]. */
    private fun checkRound(done: () -> Boolean) {
        // Fails with a null error if the application has no trip-check thread running.
        MainApplication.getInstance().checkCommingTripsStateThread!!.addCommand()
        idleMainLooperUntil(done)
    }

    private fun alerts() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications

    private fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = view.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun aBookedTripGoesFromSearchingToTaxiFoundToAMovingTaxi() {
        launch()
        booked("1001")
        // Right after booking, the panel is searching: no green head yet, and the first read
        // carries the stored id 1001.
        assertTrue(shown(R.id.bottom_sheet_taxi) && shown(R.id.bottomsheet_taxi_progress) && shown(R.id.bottomsheet_taxi_cancel))
        assertEquals("Recherche d'un taxi…", text(R.id.libelle))
        assertEquals("Recherche d'un taxi…", alerts().single().extras.getString(Notification.EXTRA_TEXT))
        idleMainLooperUntil { asked.any { it.contains("/read") } }
        assertEquals("GET /api/booking/read?id=1001", asked.first { it.contains("/read") })
        assertFalse(shown(R.id.bottomsheet_taxi_head_green))

        // State 6 with a position must create the taxi marker, turn the head green, fill the taxi
        // details and move the panel to phase 4.
        trip = taxi(6, 43.1300, 5.9300)
        checkRound { fragment.mTaxiMarker != null }
        assertTrue(shown(R.id.bottomsheet_taxi_head_green))
        assertEquals("Peugeot 508 Blanc", text(R.id.taxi_infos))
        assertEquals("4", text(R.id.eta_taxi))
        assertEquals("mins", text(R.id.eta_taxi_lib_mins))
        assertEquals(4, CommandFragment.PANEL_CURRENT_PHASE)
        assertEquals(43.13, fragment.mTaxiMarker!!.latitude!!, 1e-9)

        // A new position for the same state must start the marker moving.
        trip = taxi(6, 43.1400, 5.9400)
        checkRound { fragment.mTaxiMarker!!.isInMove }
        assertTrue(fragment.mTaxiMarker!!.isInMove)
        // 31 s of virtual main-looper time passes, after which the move has ended and the marker
        // sits exactly on the new coordinates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertFalse(fragment.mTaxiMarker!!.isInMove)
        assertEquals(43.14, fragment.mTaxiMarker!!.latitude!!, 1e-9)
        assertEquals(5.94, fragment.mTaxiMarker!!.longitude!!, 1e-9)
    }

    @Test
    fun aStoredTripIsFollowedAgainAtStart() {
        // A stored trip id and app_state 4 are written before launch, so the start must offer to
        // show that trip rather than order a new one.
        preferences.edit().putString("current_trip", "1002").putInt("app_state", 4).commit()
        trip = taxi(8, 43.13, 5.93)
        launch()
        assertEquals("Voir ma course", text(R.id.text_commander_now))
        view.findViewById<View>(R.id.button_commander_now).performClick()
        assertTrue(shown(R.id.bottom_sheet_taxi))
        idleMainLooperUntil { text(R.id.taxi_infos) == "Peugeot 508 Blanc" }
        assertEquals("GET /api/booking/read?id=1002", asked.first { it.contains("/read") })
        assertEquals("Peugeot 508 Blanc", text(R.id.taxi_infos))
        assertFalse(shown(R.id.eta_taxi)) // state 8: the taxi is there
    }

    /** Cancels the followed trip through its button and dialog; the server answers [answer]. */
    private fun cancel(answer: String, done: () -> Boolean) {
        // Set before the click so the server answers this cancel with this body.
        cancelAnswer = answer
        view.findViewById<View>(R.id.bottomsheet_taxi_cancel).performClick()
        // The latest dialog is the cancel confirmation, and button_action confirms it.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_action).performClick()
        idleMainLooperUntil(done)
    }

    /**
     * Null unless the latest dialog is a ToastErrorDialog that is still showing; otherwise returns
     * its message text.
     */
    private fun errorShown() = (ShadowDialog.getLatestDialog() as? ToastErrorDialog)
        ?.takeIf { it.isShowing }?.findViewById<TextView>(com.facebook.R.id.text)?.text?.toString()

    @Test
    fun cancellingTheTripAnswers200403401AndABodyWithoutStatus() {
        launch()
        booked("1001")
        // A 403 shows the refusal message and keeps the trip stored.
        cancel("""{"statusCode":403,"statusMessage":"Trop tard"}""") { errorShown() != null }
        assertTrue(asked.contains("GET /api/booking/1001/cancel"))
        assertEquals("Cette course ne peut plus être annulée.", errorShown())
        assertEquals("1001", preferences.getString("current_trip", ""))
        ShadowDialog.getLatestDialog().dismiss()

        // A body without statusCode is treated as a connection problem.
        cancel("""{"message":"?"}""") { errorShown() != null }
        assertEquals("Vérifiez votre connexion internet puis réessayez.", errorShown())
        ShadowDialog.getLatestDialog().dismiss()

        cancel("""{"statusCode":200}""") { ShadowToast.getTextOfLatestToast() != null }
        // The extra idle runs the work queued after the toast, so the panel and preference checks
        // see its result.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("La course a été annulée.", ShadowToast.getTextOfLatestToast())
        // On success the trip moves from current_trip to last_trip, and the ordering panel at
        // phase 0 returns.
        assertEquals("", preferences.getString("current_trip", ""))
        assertEquals("1001", preferences.getString("last_trip", ""))
        assertEquals(0, CommandFragment.PANEL_CURRENT_PHASE)
        assertTrue(shown(R.id.bottom_sheet_actions) && !shown(R.id.bottom_sheet_taxi))

        booked("1003")
        Variables.IS_LOGGED_IN = true
        // A 401 signs the user out, and the last_trip key is then absent rather than just empty.
        cancel("""{"statusCode":401,"statusMessage":"Session expirée"}""") { !Variables.IS_LOGGED_IN }
        assertTrue(preferences.all.keys.none { it == "last_trip" })
    }

    @Test
    fun theEndOfATripShowsItsDialogOnceAndBringsBackTheOrderingPanel() {
        launch()
        booked("1001")
        // State 10 must raise exactly one end dialog, record last_trip, return to phase 0 and
        // clear every notification.
        trip = taxi(10)
        checkRound { ShadowDialog.getShownDialogs().any { it is AlertDialog } }
        val ends = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        assertEquals(1, ends.size)
        assertTrue(ends[0].isShowing)
        assertEquals("1001", preferences.getString("last_trip", ""))
        assertEquals(0, CommandFragment.PANEL_CURRENT_PHASE)
        assertTrue(shown(R.id.bottom_sheet_actions) && !shown(R.id.bottom_sheet_taxi))
        assertTrue(alerts().isEmpty())

        ends[0].dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        // Dismissing the end dialog empties last_trip.
        assertEquals("", preferences.getString("last_trip", ""))
        MainApplication.getInstance().checkCommingTripsStateThread!!.addCommand()
        // The round runs on the trip-check thread outside the looper, so real time passes before
        // idling. The count staying at 1 shows no second end dialog.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().size)
    }

    /**
     * Null while no snackbar is on screen.
     */
    private fun snackbar() = controller.get().findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /** Taps the card payment row and picks the card at [position] in its menu; gives the menu's size. */
    private fun pickCard(position: Int): Int {
        view.findViewById<View>(R.id.payment_method_cc).performClick()
        // The card menu is a popup whose content is a ListView, and the item click selects the
        // card at that position.
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        list.performItemClick(null, position, position.toLong())
        return list.adapter.count
    }

    @Test
    fun theCardPaymentRowOpensTheCardsOrTheirMenuAndChangesTheDefaultCard() {
        // Card payment is enabled with a single payment entry, and the account starts with no
        // card.
        prefs.akosCbEnabled = true
        Variables.SPE.PAYMENT_MAP = Gson().fromJson("""[{"id":94,"label":"CB"}]""", Array<Spe.Value>::class.java)
        user = """{"blocked":false,"visiblesCards":[]}"""
        launch()
        // Signed in, the screen reads the card account when it comes back: no card saved, the row opens the cards screen
        Variables.IS_LOGGED_IN = true
        controller.pause().resume()
        idleMainLooperUntil { preferences.getString("akoscb_user", null) != null }
        view.findViewById<View>(R.id.payment_method_cc).performClick()
        assertEquals(CreditCardsActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)

        // With cards, it opens their menu
        user = cardUser(preferred = "c1")
        controller.pause().resume()
        idleMainLooperUntil { preferences.getString("akoscb_user", "")!!.contains("c2") }
        // Picking position 1, the "Pro" card c2, must post the preferred change, relabel the row,
        // show the success snackbar and broadcast the cards action.
        assertEquals(2, pickCard(1))
        idleMainLooperUntil { snackbar() != null && text(R.id.payment_method_cc_text).startsWith("Pro") }
        assertTrue(asked.contains("POST /api/akoscb/cards/c2/preferred"))
        assertEquals("Votre carte par défaut a correctement été modifiée", snackbar())
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.any { it.action == "com.welremex.tessa.taxi_toulon.cards" })

        // The wait below keys on the exact error text, so an earlier success snackbar still on
        // screen cannot satisfy it.
        preferredCode = 500
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        pickCard(0)
        idleMainLooperUntil { snackbar() == "Une erreur est survenue lors de la modification de la carte par défaut" }
        assertEquals("Une erreur est survenue lors de la modification de la carte par défaut", snackbar())

        // The change is answered once the screen is left: the account is still read again
        preferredCode = 200
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Clearing the log means only requests made after this pick are counted.
        asked.clear()
        pickCard(0)
        // The activity is destroyed right after the pick, yet the account must still be read once
        // the change is answered.
        controller.pause().stop().destroy()
        idleMainLooperUntil { asked.contains("GET /api/akoscb/user") }
        assertTrue(asked.contains("GET /api/akoscb/user"))
    }
}
