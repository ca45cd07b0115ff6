/*
 * Drives the app's launch activity under Robolectric against a local MockWebServer. The server's
 * dispatcher records every request path and each sign-in body, and answers /api/login with a 401
 * body when the password is "faux" and a 200 body otherwise. Every other path gets a 404. Setup
 * points four host system properties at that server before any activity is built. Teardown clears
 * them and resets the signed-in flag and the night mode, because these live in process-wide state
 * that the next test would otherwise inherit. Each test builds BaseActivity or LoginActivity,
 * idles the main looper until the server has seen the expected calls, then checks started
 * activities, views and fragments.
 */
package fr.calnofen.allexi.main

import android.content.res.Configuration
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.children
import com.google.android.material.navigation.NavigationView
import com.welremex.tessa.demo.R
import com.welremex.tessa.demo.databinding.FragmentSettingsBinding
import fr.calnofen.allexi.idleMainLooperUntil
import fr.calnofen.allexi.utils.Variables
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.util.Collections

/** The app's start as its users see it: introduction, sign-in, the signed-in main screen, drawer and theme. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    private val server = MockWebServer()
    /**
     * Paths in arrival order, without their query string. The list is synchronized because
     * MockWebServer dispatches on its own threads while the test reads it on the main thread.
     */
    private val asked = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Form-encoded bodies of each /api/login request, in order. The tests count these to tell how
     * many sign-in attempts actually reached the server.
     */
    private val signIns = Collections.synchronizedList(mutableListOf<String>())

    @Before
    fun pointTheServersAtThisMachine() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Cutting the query means "/api/favorites?x=1" is stored as "/api/favorites", so
                // the containsAll checks match on path alone.
                asked += request.path!!.substringBefore('?')
                // The body buffer is read once into a string, so both the sign-in record and the
                // password check below see the same text.
                val body = request.body.readUtf8()
                if (request.path == "/api/login") signIns += body
                return when {
                    // This branch must stay above the plain login branch, or every sign-in would
                    // succeed. The refusal is carried in the JSON body while the HTTP status stays
                    // 200.
                    request.path == "/api/login" && body.contains("password=faux") ->
                        MockResponse().setBody("""{"statusCode":401,"statusMessage":"Identifiants incorrects"}""")
                    request.path == "/api/login" -> MockResponse().setBody("""{"statusCode":200}""")
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        for (name in listOf("server.host.name", "hub.host.name", "auth.host.name", "google.api.base"))
            System.setProperty(name, server.url("").toString().trimEnd('/'))
    }

    @After
    fun stop() {
        // The properties are process-wide, so they are cleared here or the next test would reach a
        // server that has already shut down.
        for (name in listOf("server.host.name", "hub.host.name", "auth.host.name", "google.api.base")) System.clearProperty(name)
        server.shutdown()
        Variables.IS_LOGGED_IN = false
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    /**
     * nextStartedActivity removes each intent it returns, so a second call only sees activities
     * started since the first. The sequence ends at the first null, and each entry keeps only the
     * simple class name.
     */
    private fun startedActivities() = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        .map { it.component!!.className.substringAfterLast('.') }.toList()

    @Test
    fun aSignedInStartRunsLaunchAgainstTheServers() {
        // Set before the activity is built so that its start takes the signed-in path.
        Variables.IS_LOGGED_IN = true
        val controller = Robolectric.buildActivity(BaseActivity::class.java).setup()
        idleMainLooperUntil { asked.containsAll(listOf("/api/specifics", "/api/akoscb/config", "/api/favorites")) }
        // The recorded paths are the failure message, so a missing call shows what was asked
        // instead.
        assertTrue(asked.toString(), asked.containsAll(listOf("/api/specifics", "/api/akoscb/config", "/api/favorites")))
        assertFalse(startedActivities().contains("LoginActivity"))
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.search_bar).visibility)
        // Runs the activity through its remaining lifecycle before teardown shuts the server down.
        controller.pause().stop().destroy()
    }

    @Test
    fun theIntroductionShowsAtTheFirstStartOnly() {
        Robolectric.buildActivity(BaseActivity::class.java).setup()
        // The sign-in form opens over the map, the introduction over both (the last started comes first).
        assertEquals(listOf("IntroductionActivity", "LoginActivity"), startedActivities())
        // A second build in the same test starts only the sign-in form, so the first start's
        // record persists between activity instances.
        Robolectric.buildActivity(BaseActivity::class.java).setup()
        assertEquals(listOf("LoginActivity"), startedActivities())
    }

    @Test
    fun theSignInFormRefusesAnEmptyFieldShowsARefusalAndSignsIn() {
        // The main screen is built first so its signed-out instance can be compared with the one
        // present after sign-in.
        val main = Robolectric.buildActivity(BaseActivity::class.java).setup()
        val signedOutScreen = main.get()
        val form = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val username = form.findViewById<EditText>(R.id.username)
        val password = form.findViewById<EditText>(R.id.password)
        val signIn = form.findViewById<View>(R.id.button_login)

        username.setText("jean")
        // Only the password is empty here: its field gets the error, the username gets none, and
        // no request is sent.
        signIn.performClick()
        assertEquals("Ce champ est obligatoire", password.error)
        assertNull(username.error)
        assertTrue(signIns.isEmpty())

        // The dispatcher answers "faux" with a 401 body, which must surface as a snackbar while
        // the form stays open.
        password.setText("faux")
        signIn.performClick()
        idleMainLooperUntil { form.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals("ERREUR : Impossible de vous connecter",
            form.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        assertFalse(form.isFinishing)

        password.setText("secret")
        signIn.performClick()
        // Both conditions are awaited, because the flag and the form's finishing may be set at
        // different moments.
        idleMainLooperUntil { Variables.IS_LOGGED_IN && form.isFinishing }
        // Exactly two bodies arrive, in order. The attempt with the empty field never reached the
        // server.
        assertEquals(listOf("username=jean&password=faux", "username=jean&password=secret"), signIns)
        assertTrue(form.isFinishing)
        // The main screen starts over signed in: its search bar is shown.
        assertNotSame(signedOutScreen, main.get())
        assertEquals(View.VISIBLE, main.get().findViewById<View>(R.id.search_bar).visibility)

        // Stored credentials are sent at once, without typing.
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        // A fresh form sends a third request, and its body must equal the last accepted one.
        idleMainLooperUntil { signIns.size == 3 }
        assertEquals("username=jean&password=secret", signIns.last())
    }

    @Test
    fun theDrawerOpensTheSettingsAndBackReturnsToTheMap() {
        val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        val fragments = activity.supportFragmentManager
        val map = fragments.findFragmentById(R.id.fragment_container)!!
        val drawer = activity.findViewById<NavigationView>(R.id.navigation)
        // The drawer must hold exactly one item, titled "Paramètres".
        assertEquals(listOf("Paramètres"), (0 until drawer.menu.size()).map { drawer.menu.getItem(it).title.toString() })

        // Back: the system's, the settings' own toolbar arrow, the action bar's arrow.
        for (back in listOf<(SettingsFragment) -> Unit>(
            { activity.onBackPressedDispatcher.onBackPressed() },
            { FragmentSettingsBinding.bind(it.requireView()).toolbar.children.filterIsInstance<ImageButton>().first().performClick() },
            { activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home)) })) {
            // Each round opens the settings again, so every back route starts from the same state.
            drawer.menu.performIdentifierAction(R.id.nav_settings, 0)
            // executePendingTransactions applies the queued fragment commits now, so the checks
            // below see their result.
            fragments.executePendingTransactions()
            // single() fails if an earlier round left a settings fragment behind.
            val settings = fragments.fragments.filterIsInstance<SettingsFragment>().single()
            assertTrue(settings.isVisible)
            // The same map instance is reused across all three rounds, so the map must be hidden
            // rather than replaced.
            assertTrue(map.isHidden)
            back(settings)
            fragments.executePendingTransactions()
            // After back, the settings fragment must be removed, not merely hidden.
            assertTrue(fragments.fragments.none { it is SettingsFragment })
            assertTrue(map.isVisible)
        }
    }

    @Test
    fun aStoredDarkThemeIsAppliedAtStart() {
        // Stored before the activity is built, so the theme must be applied during start.
        prefs.theme = AppCompatDelegate.MODE_NIGHT_YES
        val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        // Masking uiMode keeps only its night bits, which must equal UI_MODE_NIGHT_YES.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
    }
}
