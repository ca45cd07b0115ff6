/*
 * Checks the saved-card screen against a local MockWebServer: the list, the state badges, each
 * row's options panel, deletion with confirmation, failures, retry and reload. Each test queues
 * the server's answers in request order and builds the activity visible. open() waits for the
 * progress view to hide before rows are read. The row helpers read child views that are currently
 * laid out, so their positions are screen positions, not adapter positions. CountedRenderScript is
 * installed by one test and counts the RenderScript contexts still open, so that test can check
 * that each row released its own.
 */
package fr.calnofen.allexi.main

import android.content.DialogInterface
import android.content.Intent
import android.renderscript.RenderScript
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.idleMainLooperUntil
import fr.calnofen.allexi.utils.Variables
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowRenderScript

@RunWith(RobolectricTestRunner::class)
class CreditCardsActivityTest {

    private val server = MockWebServer()

    @Before
    fun pointTheServerAtThisMachine() {
        server.start()
        System.setProperty("server.host.name", server.url("").toString().trimEnd('/'))
        BaseActivity.mPreferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // These credentials become the Basic header that assertSentWithCredentials expects.
        BaseActivity.mPreferences.edit().putString("username", "marie").putString("password", "secret").apply()
    }

    /** The account's credentials, as AkosCbRequest sends them: Basic base64("marie:secret"). */
    private fun assertSentWithCredentials(request: okhttp3.mockwebserver.RecordedRequest) =
        assertEquals("Basic bWFyaWU6c2VjcmV0", request.getHeader("Authorization"))

    @After
    fun stop() {
        System.clearProperty("server.host.name")
        server.shutdown()
    }

    /**
     * A null state or canBeDeleted is interpolated as a bare JSON null, and any other state is
     * quoted. The expiry is a fixed epoch-millisecond value.
     */
    private fun card(id: String, digits: String, state: String?, canBeDeleted: Boolean? = true) =
        """{"id":"$id","alias":"M DUPONT","lastDigits":"$digits","type":"VISA","state":${state?.let { "\"$it\"" }},
            "expirationDate":1767225600000,"canBeDeleted":$canBeDeleted}"""

    /**
     * Joins the cards into a JSON array body; with no arguments it is [].
     */
    private fun cards(vararg cards: String) = MockResponse().setBody(cards.joinToString(",", "[", "]"))

    /** Opens the screen and waits until it has asked the server and drawn what came back. */
    private fun open(): CreditCardsActivity {
        val activity = Robolectric.buildActivity(CreditCardsActivity::class.java).setup().visible().get()
        // The progress view going away marks the end of loading. The extra idle runs any work
        // posted while the list was filled.
        idleMainLooperUntil { activity.findViewById<View>(R.id.progress).visibility == View.GONE }
        ShadowLooper.idleMainLooper()
        return activity
    }

    /**
     * getChildAt counts laid-out views, so after scrolling, position 0 is the first visible row,
     * not card 0.
     */
    private fun CreditCardsActivity.row(position: Int): View =
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view).getChildAt(position)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * createdFromResId gives the drawable resource the badge background was inflated from.
     */
    private fun View.badgeBackground() = shadowOf(findViewById<View>(R.id.card_state).background).createdFromResId

    private fun CreditCardsActivity.rowCount() =
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view).childCount

    /**
     * Collects the text of every TextView under a view, depth first, so a message can be found
     * anywhere in the window.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Answers the delete confirmation; the dialog hands the click over through the main looper. */
    private fun answer(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    @Config(shadows = [CountedRenderScript::class])
    fun listsTheCardsWithTheirStateBadges() {
        // The counter is static and survives between tests, so it is reset first.
        CountedRenderScript.open = 0
        server.enqueue(cards(card("c1", "XXXX XXXX XXXX 4242", "ACTIVE"), card("c2", "XXXX XXXX XXXX 5555", "EXPIRED")))
        val activity = open()

        val request = server.takeRequest()
        assertEquals("/api/akoscb/cards", request.path)
        assertSentWithCredentials(request)
        assertEquals(2, activity.rowCount())
        val first = activity.row(0)
        assertEquals("M DUPONT", first.text(R.id.tv_member_name))
        assertEquals("XXXX XXXX XXXX 4242", first.text(R.id.tv_card_number))
        assertEquals("Active", first.text(R.id.card_state))
        assertEquals(R.drawable.button_material_green, first.badgeBackground())
        assertEquals("Expirée", activity.row(1).text(R.id.card_state))
        assertEquals(R.drawable.button_material_red, activity.row(1).badgeBackground())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.no_credit_card).visibility)
        assertEquals(0, CountedRenderScript.open) // each row's blur context released
    }

    @Test
    fun aRowRecycledForAnotherCardShowsItWithTheOptionsClosed() {
        // Twelve cards are more than fit on screen, so scrolling makes the list reuse rows. Only
        // card 0 can be deleted.
        server.enqueue(cards(*Array(12) { card("c$it", "XXXX $it", "ACTIVE", canBeDeleted = it == 0) }))
        val activity = open()
        val opened = (0 until activity.rowCount()).map { activity.row(it).text(R.id.tv_card_number) }
        // Opens the options of every row now on screen.
        for (position in opened.indices) activity.row(position).findViewById<View>(R.id.card_layout).performClick()

        val list = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)
        // Scrolls in 50-pixel steps. At each step, a row showing a card that was not opened must
        // have its options hidden, which fails if a reused row kept the previous card's open
        // panel.
        repeat(40) {
            list.scrollBy(0, 50)
            for (row in (0 until list.childCount).map { list.getChildAt(it) }.filter { it.text(R.id.tv_card_number) !in opened })
                assertEquals(View.GONE, row.findViewById<View>(R.id.card_options_layout).visibility)
        }
        // The last visible row shows the twelfth card, so the scrolling did reach the end of the
        // list.
        assertEquals("XXXX 11", activity.row(activity.rowCount() - 1).text(R.id.tv_card_number))
    }

    @Test
    fun deletesACardOnceConfirmed() {
        server.enqueue(cards(card("c1", "XXXX XXXX XXXX 4242", "ACTIVE")))
        val activity = open()
        // Consumes the list request, so the next takeRequest returns the delete.
        server.takeRequest()

        val row = activity.row(0)
        row.findViewById<View>(R.id.card_layout).performClick()
        // The first tap opens the row's options; delete then asks for confirmation in a dialog.
        row.findViewById<View>(R.id.delete_card).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(
            "Voulez-vous vraiment supprimer la carte XXXX XXXX XXXX 4242 ?",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        )

        // Answers for the delete, then for the list reload that follows it.
        server.enqueue(MockResponse().setResponseCode(204))
        server.enqueue(cards())
        answer(dialog, DialogInterface.BUTTON_POSITIVE)
        // The empty reload shows the no-card message.
        idleMainLooperUntil { activity.findViewById<View>(R.id.no_credit_card).visibility == View.VISIBLE }

        val delete = server.takeRequest()
        assertEquals("DELETE /api/akoscb/cards/c1", "${delete.method} ${delete.path}")
        assertSentWithCredentials(delete)
        assertEquals("/api/akoscb/cards", server.takeRequest().path)
        assertEquals(0, activity.rowCount())
    }

    @Test
    fun cancelledOrRefusedDeletionKeepsTheCard() {
        server.enqueue(cards(card("c1", "XXXX XXXX XXXX 4242", "ACTIVE")))
        val activity = open()
        server.takeRequest()
        val row = activity.row(0)
        row.findViewById<View>(R.id.card_layout).performClick()

        row.findViewById<View>(R.id.delete_card).performClick()
        answer(ShadowDialog.getLatestDialog() as AlertDialog, DialogInterface.BUTTON_NEGATIVE)
        // Cancelling sent nothing: only the initial list request is counted.
        assertEquals(1, server.requestCount)

        // The delete fails with a server error this time.
        server.enqueue(MockResponse().setResponseCode(500))
        row.findViewById<View>(R.id.delete_card).performClick()
        answer(ShadowDialog.getLatestDialog() as AlertDialog, DialogInterface.BUTTON_POSITIVE)
        idleMainLooperUntil { activity.findViewById<View>(R.id.progress).visibility == View.GONE }

        // Runs what the failure posted, such as the error message, before checking.
        ShadowLooper.idleMainLooper()
        assertEquals(2, server.requestCount)
        // The refused card stays listed, and no reload was asked for.
        assertEquals(1, activity.rowCount())
        assertTrue(texts(activity.window.decorView).contains("La carte n'a pas pu être supprimée."))
    }

    @Test
    fun unknownStateShowsAnEmptyRedBadgeAndOnlyDeletableCardsOfferDelete() {
        // One card with neither state nor deletability, and one with a state outside the labelled
        // ones and deletion refused.
        server.enqueue(cards(card("c1", "1111", null, canBeDeleted = null), card("c2", "2222", "NOT_FILLED", false)))
        val activity = open()

        for (position in 0..1) {
            val row = activity.row(position)
            // Both states give an empty label on a red badge.
            assertEquals("", row.text(R.id.card_state))
            assertEquals(R.drawable.button_material_red, row.badgeBackground())

            row.findViewById<View>(R.id.card_layout).performClick()
            assertEquals(View.VISIBLE, row.findViewById<View>(R.id.card_options_layout).visibility)
            // The options open without delete, whether canBeDeleted is null or false. A second tap
            // on the card closes them.
            assertEquals(View.GONE, row.findViewById<View>(R.id.delete_card).visibility)
            row.findViewById<View>(R.id.card_layout).performClick()
            assertEquals(View.GONE, row.findViewById<View>(R.id.card_options_layout).visibility)
        }
    }

    @Test
    fun failedLoadOffersRetryAndTheCardsBroadcastReloads() {
        // The first load fails, which shows retry.
        server.enqueue(MockResponse().setResponseCode(500))
        val activity = open()
        val retry = activity.findViewById<View>(R.id.retry)
        assertEquals(View.VISIBLE, retry.visibility)

        server.enqueue(cards())
        // Retry loads again; the empty answer hides retry and shows the no-card message.
        retry.performClick()
        idleMainLooperUntil { activity.findViewById<View>(R.id.no_credit_card).visibility == View.VISIBLE }
        assertEquals(View.GONE, retry.visibility)

        server.enqueue(cards(card("c1", "XXXX XXXX XXXX 4242", "ACTIVE")))
        // The cards broadcast makes the open screen load its list again.
        activity.sendBroadcast(Intent(Variables.BROADCAST.CARDS))
        idleMainLooperUntil { activity.rowCount() == 1 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.no_credit_card).visibility)
        // The failed load, the retry and the broadcast reload make three requests.
        assertEquals(3, server.requestCount)
    }
}

/** Robolectric's RenderScript, counting the contexts created and not yet released. */
@Implements(RenderScript::class)
class CountedRenderScript : ShadowRenderScript() {
    /**
     * Each shadow goes with one RenderScript context, so creating one counts up and destroy counts
     * down.
     */
    init {
        open++
    }

    @Implementation
    override fun destroy() {
        open--
        super.destroy()
    }

    companion object {
        /**
         * Static, so the test can read it without a reference to any shadow. It persists between
         * tests, so the test resets it.
         */
        var open = 0
    }
}
