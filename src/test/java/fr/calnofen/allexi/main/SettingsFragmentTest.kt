/*
 * Robolectric tests of the settings screen: switches, theme choice, account and card rows, the
 * address dialogs, logout and account deletion. Each test starts a MockWebServer, points the
 * server.host.name property at it and builds BaseActivity. The steps then click views and take the
 * latest dialog after idling the main looper. They check stored preferences, the shared Variables,
 * started activities and the requests the server recorded. Responses must be enqueued before the
 * click that sends the request, because the server answers in queue order. The @After step resets
 * the shared globals and the address list so no state leaks into the next test.
 */
package fr.calnofen.allexi.main

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.welremex.tessa.demo.R
import com.welremex.tessa.demo.databinding.FragmentSettingsBinding
import com.google.gson.Gson
import fr.calnofen.allexi.adapter.AddressAdapter
import fr.calnofen.allexi.idleMainLooperUntil
import fr.calnofen.allexi.model.AddressModel
import fr.calnofen.allexi.model.Spe
import fr.calnofen.allexi.utils.ThemeUtils
import fr.calnofen.allexi.utils.Variables
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {

    private val server = MockWebServer()
    private lateinit var controller: ActivityController<BaseActivity>
    private val activity get() = controller.get()

    @Before
    fun pointTheServerAtThisMachine() {
        server.start()
        // The trailing slash of url("") is trimmed. The property is set before the activity is
        // built, so it is in place for any request made during setup.
        System.setProperty("server.host.name", server.url("").toString().trimEnd('/'))
        controller = Robolectric.buildActivity(BaseActivity::class.java).setup()
    }

    @After
    fun emptyTheSharedAddressList() {
        Variables.IS_LOGGED_IN = false
        Variables.AKOSCB.USER = null
        Variables.SPE.PAYMENT_MAP = null
        System.clearProperty("server.host.name")
        server.shutdown()
        // A new AddressAdapter is used only to reach the shared list and empty it.
        AddressAdapter(activity, R.layout.row_address).clearData()
    }

    /** Shows the settings in the main screen, as the app does, and returns their views. */
    private fun showSettings(): FragmentSettingsBinding {
        val fragment = SettingsFragment()
        // commitNow runs the transaction at once, so requireView is ready. Each call builds a new
        // fragment that reads its state again, which the tests use to check what was stored.
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
        return FragmentSettingsBinding.bind(fragment.requireView())
    }

    private fun latestDialog(): Dialog {
        // Idles first, so a dialog posted by the last click is created before the latest one is
        // taken.
        ShadowLooper.idleMainLooper()
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Sets each (view id, text) pair on the dialog's EditText in the order given.
     */
    private fun Dialog.type(vararg fields: Pair<Int, String>) = fields.forEach { findViewById<EditText>(it.first).setText(it.second) }

    private fun snackbarText(): String? {
        // Waits until a snackbar's text view exists, then reads its text, or null when none is
        // found.
        idleMainLooperUntil { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        return activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
    }

    /** The address sent to the server: the "parameters" of the request's JSON body. */
    private fun sentAddress() = server.takeRequest().let {
        // takeRequest waits for the next recorded request in arrival order. Method and path are
        // checked before the body is parsed.
        assertEquals("POST /api/addresses", "${it.method} ${it.path}")
        JSONObject(it.body.readUtf8()).getJSONObject("parameters")
    }

    @Test
    fun switchesAreStoredAndShownAgain() {
        var settings = showSettings()
        // With nothing stored, notifications are on and the calendar is off.
        assertTrue(settings.switchNotifications.isChecked)
        assertFalse(settings.switchCalendar.isChecked)

        settings.switchNotifications.performClick()
        settings.switchCalendar.performClick()
        // The calendar switch is stored as 1 or 0, while the notifications switch is stored as a
        // boolean.
        assertFalse(prefs.notifications)
        assertEquals(1, prefs.calendar)

        // A new fragment must show the stored values, not its defaults; turning the calendar off
        // again stores 0.
        settings = showSettings()
        assertFalse(settings.switchNotifications.isChecked)
        assertTrue(settings.switchCalendar.isChecked)
        settings.switchCalendar.performClick()
        assertEquals(0, prefs.calendar)
    }

    @Test
    fun accountAndCardRowsOpenTheirScreensAndCardsShowOnlyForAnUnblockedAccount() {
        // Signed in, the main screen asks for the in-app card account each time it comes back; the
        // payment rows follow the payment methods offered (the "available" answer: card in-app, 94).
        Variables.SPE.PAYMENT_MAP = Gson().fromJson("""[{"id":94,"label":"CB in-app"}]""", Array<Spe.Value>::class.java)
        // Reruns updatePayments on the command screen and returns the card row's visibility, so
        // both screens can be checked after each answer.
        val payment = { CommandFragment.instance.updatePayments(); CommandFragment.instance.requireView().findViewById<View>(R.id.payment_method_cc).visibility }
        // Alternating values check each change in both directions, not only the first state.
        for (blocked in listOf(true, false, true, false)) {
            // One answer is queued per round, since each resume asks once.
            server.enqueue(MockResponse().setBody("""{"blocked":$blocked}"""))
            Variables.IS_LOGGED_IN = true
            controller.pause().resume()
            // Waits until the answer has been stored, then clears it. The next round then waits
            // for a new answer instead of passing on the old one.
            idleMainLooperUntil { Variables.AKOSCB.USER != null }
            Variables.AKOSCB.USER = null
            assertEquals("/api/akoscb/user", server.takeRequest().path)
            // A blocked account hides the card row on both screens: blocked true gives GONE,
            // blocked false gives VISIBLE.
            val shown = if (blocked) View.GONE else View.VISIBLE
            assertEquals(shown, payment())
            assertEquals(shown, showSettings().creditCard.visibility)
        }
        val settings = showSettings()
        // The last round answered unblocked, so the card row is shown and can be clicked.
        assertEquals(View.VISIBLE, settings.creditCard.visibility)
        settings.creditCard.performClick()
        // nextStartedActivity removes the intent it returns, so the next check sees the activity
        // started by the following click.
        assertEquals(CreditCardsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        settings.infos.performClick()
        assertEquals(AccountActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun chosenThemeIsStoredAndHighlighted() {
        val accent = ContextCompat.getColor(activity, R.color.colorAccent)
        val normal = ContextCompat.getColor(activity, ThemeUtils.getColorControlNormal(activity))
        // If both colours were equal, the highlight checks below would pass whatever the screen
        // did.
        assertNotEquals(accent, normal)
        var settings = showSettings()
        // With no theme stored, follow-system is the highlighted choice.
        assertEquals(accent, settings.themeFollowSystemTxt.currentTextColor)

        settings.themeDarkLayout.performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, prefs.theme)
        // Only the chosen option takes the accent colour; the other two fall back to the normal
        // control colour.
        assertEquals(accent, settings.themeDarkTxt.currentTextColor)
        assertEquals(normal, settings.themeLightTxt.currentTextColor)
        assertEquals(normal, settings.themeFollowSystemTxt.currentTextColor)

        settings.themeLightLayout.performClick()
        // A fresh fragment restores the highlight from the stored theme.
        settings = showSettings()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, prefs.theme)
        assertEquals(accent, settings.themeLightTxt.currentTextColor)
        assertEquals(normal, settings.themeDarkTxt.currentTextColor)
    }

    @Test
    fun addingAnAddressAsksForTheRequiredFields() {
        showSettings().factAddresses.performClick()
        val list = latestDialog()
        // The list starts empty because the shared list is cleared after each test.
        assertEquals(0, list.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)

        list.findViewById<View>(R.id.fab).performClick()
        val add = latestDialog()
        // Opening the add form closes the list dialog.
        assertFalse(list.isShowing)
        assertEquals("Ajouter une adresse", add.text(R.id.dialog_title))
        assertEquals("Ajouter", add.text(R.id.button_action))
        assertEquals(View.GONE, add.findViewById<View>(R.id.button_delete).visibility)

        add.findViewById<Button>(R.id.button_action).performClick()
        // An empty submit keeps the form open and marks address, postal code and city as required.
        // Number and company stay optional.
        assertTrue(add.isShowing)
        val required = listOf(R.id.address_address, R.id.address_postal_code, R.id.address_city)
        required.forEach { assertEquals("Ce champ est obligatoire", add.findViewById<EditText>(it).error) }
        assertNull(add.findViewById<EditText>(R.id.address_number).error)
        assertNull(add.findViewById<EditText>(R.id.address_company).error)

        add.type(R.id.address_address to "rue de Siblas", R.id.address_postal_code to "83000", R.id.address_city to "Toulon",
            R.id.address_company to "Allexi SARL", R.id.address_number to "12")
        // Email and phone are taken from preferences, not the form; the mobile key fills phone.
        BaseActivity.mPreferences.edit().putString("email", "jean@example.fr").putString("mobile", "0612345678").commit()
        server.enqueue(MockResponse().setBody("""{"id":"8"}"""))
        add.findViewById<Button>(R.id.button_action).performClick()
        assertFalse(add.isShowing)
        val sent = sentAddress()
        // A new address carries no id_client. The whole JSON string is compared, so key order and
        // the absence of extra keys are checked too.
        assertFalse(sent.has("id_client"))
        assertEquals("""{"name_or_company":"Allexi SARL","street_number":"12","address":"rue de Siblas","postal_code":"83000","city":"Toulon","email":"jean@example.fr","phone":"0612345678"}""",
            sent.toString())
        // The added address reaches the shared list only after the answer is handled, hence the
        // wait.
        idleMainLooperUntil { AddressAdapter(activity, R.layout.row_address).itemCount == 1 }

        showSettings().factAddresses.performClick()
        val row = latestDialog().findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0)
        // The row joins street number and street with a space, e.g. "12" and "rue de Siblas" give
        // "12 rue de Siblas".
        assertEquals("12 rue de Siblas", row.findViewById<TextView>(R.id.addresses_address).text.toString())
    }

    @Test
    fun addressesAreListedAndALongPressOpensThemForEditing() {
        // Seeds the shared list directly, so no request is needed to list it.
        AddressAdapter(activity, R.layout.row_address).addItem(AddressModel().apply {
            id = "7"; company = "Allexi SARL"; street_number = "12"; address = "rue de Siblas"
            postal_code = "83000"; city = "Toulon"
        })
        showSettings().factAddresses.performClick()
        val list = latestDialog()
        val row = list.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0)
        assertEquals("Allexi SARL", row.findViewById<TextView>(R.id.addresses_company).text.toString())
        assertEquals("12 rue de Siblas", row.findViewById<TextView>(R.id.addresses_address).text.toString())
        assertEquals("Toulon", row.findViewById<TextView>(R.id.addresses_city).text.toString())

        // A long press on the row opens the edit form, already filled in and with a visible delete
        // button.
        row.findViewById<View>(R.id.layout_address).performLongClick()
        val edit = latestDialog()
        assertEquals("Modifier l'adresse", edit.text(R.id.dialog_title))
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.button_delete).visibility)
        assertEquals(listOf("Allexi SARL", "12", "rue de Siblas", "83000", "Toulon"),
            listOf(R.id.address_company, R.id.address_number, R.id.address_address, R.id.address_postal_code,
                R.id.address_city).map { edit.text(it) })
        // The server answers this update with a failure. The form still closes, and the request
        // carries the address id "7" as id_client. The server's statusMessage shows in a snackbar,
        // and the row keeps its old city.
        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"statusMessage":"Code postal inconnu"}"""))
        edit.type(R.id.address_city to "La Seyne-sur-Mer", R.id.address_postal_code to "83500")
        edit.findViewById<Button>(R.id.button_action).performClick()
        assertFalse(edit.isShowing)
        assertEquals("7", sentAddress().getString("id_client"))
        assertEquals("Code postal inconnu", snackbarText())
        assertEquals("Toulon", row.findViewById<TextView>(R.id.addresses_city).text.toString())

        // This time the update succeeds with an empty JSON body, and a new form is opened from the
        // same row.
        server.enqueue(MockResponse().setBody("{}"))
        row.findViewById<View>(R.id.layout_address).performLongClick()
        latestDialog().apply { type(R.id.address_city to "La Seyne-sur-Mer") }.findViewById<Button>(R.id.button_action).performClick()
        assertEquals("La Seyne-sur-Mer", sentAddress().getString("city"))
        // Looks the row up again on each call, since the list may rebind or replace its child
        // views after the update.
        val city = { list.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0).findViewById<TextView>(R.id.addresses_city).text.toString() }
        idleMainLooperUntil { city() == "La Seyne-sur-Mer" }
        assertEquals("La Seyne-sur-Mer", city())
        // Still one item, so an edit replaces the address instead of adding one.
        assertEquals(1, AddressAdapter(activity, R.layout.row_address).itemCount)
    }

    @Test
    fun logoutForgetsTheAccount() {
        BaseActivity.mPreferences.edit().putString("email", "jean@example.fr").commit()
        Variables.IS_LOGGED_IN = true
        // Logout removes the stored email and clears the signed-in flag.
        showSettings().logout.performClick()
        assertFalse(BaseActivity.mPreferences.contains("email"))
        assertFalse(Variables.IS_LOGGED_IN)
    }

    @Test
    fun deletingTheAccountIsConfirmedOrCancelled() {
        val settings = showSettings()
        settings.delete.performClick()
        var dialog = latestDialog()
        // Cancel closes the dialog; no answer is queued on the server for this step.
        dialog.findViewById<View>(R.id.cancel_action).performClick()
        assertFalse(dialog.isShowing)

        settings.delete.performClick()
        dialog = latestDialog()
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"statusMessage":"Suppression impossible"}"""))
        dialog.findViewById<View>(R.id.button_action).performClick()
        // These checks run right after the click, before the answer is handled. While the request
        // runs, the dialog stays open, both buttons are disabled and it can't be cancelled.
        assertTrue(dialog.isShowing)
        assertFalse(dialog.findViewById<View>(R.id.button_action).isEnabled)
        assertFalse(dialog.findViewById<View>(R.id.cancel_action).isEnabled)
        assertFalse(shadowOf(dialog).isCancelable)
        // Waiting for the snackbar lets the failure be handled, which also closes the dialog.
        assertEquals("Suppression impossible", snackbarText())
        assertFalse(dialog.isShowing)

        BaseActivity.mPreferences.edit().putString("email", "jean@example.fr").commit()
        Variables.IS_LOGGED_IN = true
        // A 204 answer has no body. On success, the user is signed out and the stored email is
        // removed.
        server.enqueue(MockResponse().setResponseCode(204))
        settings.delete.performClick()
        dialog = latestDialog()
        dialog.findViewById<View>(R.id.button_action).performClick()
        idleMainLooperUntil { !Variables.IS_LOGGED_IN }
        assertFalse(dialog.isShowing)
        assertFalse(BaseActivity.mPreferences.contains("email"))
        // The failed attempt and this one were each sent as DELETE /api/account; takeRequest reads
        // them back in arrival order.
        repeat(2) { assertEquals("DELETE /api/account", server.takeRequest().let { "${it.method} ${it.path}" }) }
    }
}
