/*
 * Drives the SMS confirmation screen against a local MockWebServer. Each test builds the sign-in
 * screen first, then writes the signed-up account (id, credentials, mobile) into the shared
 * preferences, and then builds ConfirmSmsActivity with a phone extra. Answers are queued in the
 * order the screen asks for them, so the number queued matches the request count each test
 * asserts. Outcomes are read from request bodies, snackbar text, finishing flags and
 * Variables.IS_LOGGED_IN.
 */
package fr.calnofen.allexi.main

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.components.codeinput.PinCode
import fr.calnofen.allexi.idleMainLooperUntil
import fr.calnofen.allexi.utils.Variables
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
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

@RunWith(RobolectricTestRunner::class)
class ConfirmSmsActivityTest {

    private val server = MockWebServer()

    @Before
    fun signedUpAccount() {
        server.start()
        System.setProperty("server.host.name", server.url("").toString().trimEnd('/'))
        // BaseActivity.mPreferences is static. Pointing it at the test application's default
        // preferences makes the tests' writes and the activities' reads use one store.
        BaseActivity.mPreferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        Variables.IS_LOGGED_IN = false
        Variables.BASE_ACTIVITY = null // no main screen beneath
    }

    @After
    fun stop() {
        System.clearProperty("server.host.name")
        server.shutdown()
        Variables.IS_LOGGED_IN = false
        // A static the sign-in screen can leave set. It is cleared so no activity from one test
        // reaches the next.
        LoginActivity.mContext = null
    }

    /** The sign-in screen opens the SMS confirmation after sign-up, which stored the account. */
    private fun openAfterSignUp(): Pair<LoginActivity, ConfirmSmsActivity> {
        // The store is emptied before the sign-in screen is built, and the account is written only
        // afterwards. So the sign-in screen starts with no account, while the confirmation screen
        // finds the signed-up one.
        BaseActivity.mPreferences.edit().clear().apply()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        BaseActivity.mPreferences.edit().putInt("usr_id", 12).putString("username", "marie").putString("password", "secret")
            .putString("mobile", "0612345678").apply()
        val intent = Intent(login, ConfirmSmsActivity::class.java).putExtra("phone", "0612345678")
        // The pair lets tests check that both the sign-in and the confirmation screens finish.
        return login to Robolectric.buildActivity(ConfirmSmsActivity::class.java, intent).setup().get()
    }

    /**
     * Appends one character at a time, so the PinCode view receives each digit separately, as with
     * key presses.
     */
    private fun type(activity: ConfirmSmsActivity, code: String) =
        code.forEach { activity.findViewById<PinCode>(R.id.pin_code).append(it.toString()) }

    private fun snackbarText(activity: ConfirmSmsActivity): String? {
        // The snackbar's text view is added to the tree asynchronously, so the looper is idled
        // until it exists.
        idleMainLooperUntil { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        return activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
    }

    @Test
    fun theRightCodeSignsInAgainAndClosesBothScreens() {
        server.enqueue(MockResponse().setBody("""{"statusCode":200,"statusMessage":"Code valide"}"""))
        // The second answer is for the sign-in that follows a valid code.
        server.enqueue(MockResponse().setBody("""{"statusCode":200}"""))
        val (login, activity) = openAfterSignUp()

        type(activity, "1234")
        // Closing the sign-in screen is the last step, so waiting for it covers both requests.
        idleMainLooperUntil { login.isFinishing }

        val check = server.takeRequest()
        assertEquals("/api/sms/check", check.path)
        // Form-encoded: the user id and password come from the stored account, the code from what
        // was typed.
        assertEquals("userId=12&password=secret&smsCode=1234", check.body.readUtf8())
        val signIn = server.takeRequest()
        assertEquals("/api/login", signIn.path)
        assertEquals("username=marie&password=secret", signIn.body.readUtf8())
        // Nothing is sent beyond the check and the sign-in.
        assertEquals(2, server.requestCount)
        assertTrue(activity.isFinishing)
        assertTrue(login.isFinishing)
        assertTrue(Variables.IS_LOGGED_IN)
    }

    @Test
    fun aRefusedCodeShowsTheErrorAndKeepsTheScreen() {
        // HTTP 400 with statusCode 400 in the body gives the generic validation error.
        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"statusCode":400,"statusMessage":"Code invalide"}"""))
        val (_, activity) = openAfterSignUp()
        type(activity, "9999")
        assertEquals("ERREUR : Impossible de valider le code SMS", snackbarText(activity))

        // HTTP 200 whose body says 403 gives the too-many-requests message, so the message follows
        // the body's statusCode.
        server.enqueue(MockResponse().setBody("""{"statusCode":403,"statusMessage":"Trop de demandes"}"""))
        // A fresh pair of screens, so this attempt does not depend on the state the first refusal
        // left.
        val (_, again) = openAfterSignUp()
        type(again, "9999")
        assertEquals("ERREUR : Le nombre de demande a été dépassé", snackbarText(again))

        // One request per attempt: neither refusal went on to sign in.
        assertEquals(2, server.requestCount)
        assertFalse(activity.isFinishing || again.isFinishing)
        assertFalse(Variables.IS_LOGGED_IN)
    }

    @Test
    fun resendSendsTheShownNumberOnce() {
        server.enqueue(MockResponse().setBody("""{"statusCode":200,"statusMessage":"SMS envoyé"}"""))
        val (_, activity) = openAfterSignUp()
        val resend = activity.findViewById<Button>(R.id.resend_code)

        resend.performClick()

        assertEquals("Le SMS à correctement été envoyé", snackbarText(activity))
        val request = server.takeRequest()
        assertEquals("/api/sms/resend", request.path)
        // The number sent is the phone extra shown on screen, followed by the stored user id.
        assertEquals("phone=0612345678&userId=12", request.body.readUtf8())
        // The button stays disabled after a send, so a second tap cannot send again.
        assertFalse(resend.isEnabled)
    }

    @Test
    fun wrongNumberTakesANewNumberThatResendSends() {
        val (_, activity) = openAfterSignUp()
        assertEquals("0612345678", activity.findViewById<TextView>(R.id.telephone).text.toString())

        activity.findViewById<TextView>(R.id.wrong_phone).performClick()
        // Robolectric does not launch started activities, so the intent the tap produced is taken
        // from the shadow and built into the edit screen.
        val edit = Robolectric.buildActivity(EditPhoneActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val phone = edit.findViewById<EditText>(R.id.phone)
        assertEquals("0612345678", phone.text.toString())
        // An empty number is refused with a field error, and the edit screen stays open.
        phone.setText("")
        edit.findViewById<Button>(R.id.button_action).performClick()
        assertEquals("Ce champ est obligatoire", phone.error)
        assertFalse(edit.isFinishing)

        phone.setText("0698765432")
        edit.findViewById<Button>(R.id.button_action).performClick()
        assertTrue(edit.isFinishing)
        // A valid number is saved as the account's mobile before the edit screen closes.
        assertEquals("0698765432", BaseActivity.mPreferences.getString("mobile", null))
        val next = shadowOf(edit).nextStartedActivity
        assertEquals(ConfirmSmsActivity::class.java.name, next.component?.className)
        // With CLEAR_TOP, the relaunch brings back the confirmation screen already on the stack,
        // instead of stacking a second one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val again = Robolectric.buildActivity(ConfirmSmsActivity::class.java, next).setup().get()
        // The reopened screen shows the new number, and resend sends that number.
        assertEquals("0698765432", again.findViewById<TextView>(R.id.telephone).text.toString())
        server.enqueue(MockResponse().setBody("""{"statusCode":200}"""))
        again.findViewById<Button>(R.id.resend_code).performClick()
        assertEquals("phone=0698765432&userId=12", server.takeRequest().body.readUtf8())
    }

    @Test
    fun withoutAPhoneNumberTheScreenCloses() {
        // Built with no intent, so there is no phone extra, and the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(ConfirmSmsActivity::class.java).setup().get().isFinishing)
    }
}
