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
import fr.calnofen.allexi.adapter.AddressAdapter
import fr.calnofen.allexi.model.AddressModel
import fr.calnofen.allexi.utils.ThemeUtils
import fr.calnofen.allexi.utils.Variables
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {

    private val controller = Robolectric.buildActivity(BaseActivity::class.java).setup()
    private val activity get() = controller.get()

    @After
    fun emptyTheSharedAddressList() {
        AddressAdapter(activity, R.layout.row_address).clearData()
    }

    /** Shows the settings in the main screen, as the app does, and returns their views. */
    private fun showSettings(): FragmentSettingsBinding {
        val fragment = SettingsFragment()
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
        return FragmentSettingsBinding.bind(fragment.requireView())
    }

    private fun latestDialog(): Dialog {
        ShadowLooper.idleMainLooper()
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun switchesAreStoredAndShownAgain() {
        var settings = showSettings()
        assertTrue(settings.switchNotifications.isChecked)
        assertFalse(settings.switchCalendar.isChecked)

        settings.switchNotifications.performClick()
        settings.switchCalendar.performClick()
        assertFalse(prefs.notifications)
        assertEquals(1, prefs.calendar)

        settings = showSettings()
        assertFalse(settings.switchNotifications.isChecked)
        assertTrue(settings.switchCalendar.isChecked)
        settings.switchCalendar.performClick()
        assertEquals(0, prefs.calendar)
    }

    @Test
    fun accountAndCardRowsOpenTheirScreensAndCardsShowOnlyWithInAppPayment() {
        assertEquals(View.GONE, showSettings().creditCard.visibility)

        prefs.akosCbEnabled = true
        val settings = showSettings()
        assertEquals(View.VISIBLE, settings.creditCard.visibility)
        settings.creditCard.performClick()
        assertEquals(CreditCardsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        settings.infos.performClick()
        assertEquals(AccountActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun chosenThemeIsStoredAndHighlighted() {
        val accent = ContextCompat.getColor(activity, R.color.colorAccent)
        val normal = ContextCompat.getColor(activity, ThemeUtils.getColorControlNormal(activity))
        assertNotEquals(accent, normal)
        var settings = showSettings()
        assertEquals(accent, settings.themeFollowSystemTxt.currentTextColor)

        settings.themeDarkLayout.performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, prefs.theme)
        assertEquals(accent, settings.themeDarkTxt.currentTextColor)
        assertEquals(normal, settings.themeLightTxt.currentTextColor)
        assertEquals(normal, settings.themeFollowSystemTxt.currentTextColor)

        settings.themeLightLayout.performClick()
        settings = showSettings()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, prefs.theme)
        assertEquals(accent, settings.themeLightTxt.currentTextColor)
        assertEquals(normal, settings.themeDarkTxt.currentTextColor)
    }

    @Test
    fun addingAnAddressAsksForTheRequiredFields() {
        showSettings().factAddresses.performClick()
        val list = latestDialog()
        assertEquals(0, list.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)

        list.findViewById<View>(R.id.fab).performClick()
        val add = latestDialog()
        assertFalse(list.isShowing)
        assertEquals("Ajouter une adresse", add.text(R.id.dialog_title))
        assertEquals("Ajouter", add.text(R.id.button_action))
        assertEquals(View.GONE, add.findViewById<View>(R.id.button_delete).visibility)

        add.findViewById<Button>(R.id.button_action).performClick()
        assertTrue(add.isShowing)
        val required = listOf(R.id.address_address, R.id.address_postal_code, R.id.address_city)
        required.forEach { assertEquals("Ce champ est obligatoire", add.findViewById<EditText>(it).error) }
        assertNull(add.findViewById<EditText>(R.id.address_number).error)
        assertNull(add.findViewById<EditText>(R.id.address_company).error)

        required.forEach { add.findViewById<EditText>(it).setText("x") }
        add.findViewById<Button>(R.id.button_action).performClick()
        assertFalse(add.isShowing)
    }

    @Test
    fun addressesAreListedAndALongPressOpensThemForEditing() {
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

        row.findViewById<View>(R.id.layout_address).performLongClick()
        val edit = latestDialog()
        assertEquals("Modifier l'adresse", edit.text(R.id.dialog_title))
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.button_delete).visibility)
        assertEquals(listOf("Allexi SARL", "12", "rue de Siblas", "83000", "Toulon"),
            listOf(R.id.address_company, R.id.address_number, R.id.address_address, R.id.address_postal_code,
                R.id.address_city).map { edit.text(it) })
        edit.findViewById<Button>(R.id.button_action).performClick()
        assertFalse(edit.isShowing)
    }

    @Test
    fun logoutForgetsTheAccount() {
        BaseActivity.mPreferences.edit().putString("email", "jean@example.fr").commit()
        Variables.IS_LOGGED_IN = true
        showSettings().logout.performClick()
        assertFalse(BaseActivity.mPreferences.contains("email"))
        assertFalse(Variables.IS_LOGGED_IN)
    }

    @Test
    fun deletingTheAccountIsConfirmedOrCancelled() {
        val settings = showSettings()
        settings.delete.performClick()
        var dialog = latestDialog()
        dialog.findViewById<View>(R.id.cancel_action).performClick()
        assertFalse(dialog.isShowing)

        settings.delete.performClick()
        dialog = latestDialog()
        dialog.findViewById<View>(R.id.button_action).performClick()
        assertTrue(dialog.isShowing)
        assertFalse(dialog.findViewById<View>(R.id.button_action).isEnabled)
        assertFalse(dialog.findViewById<View>(R.id.cancel_action).isEnabled)
        assertFalse(shadowOf(dialog).isCancelable)
    }
}
