/*
 * Drives the app's activities one after another in a single test, letting the main looper run for
 * a fixed time after each step before reading the screen. texts walks a view tree into one printed
 * line per screen through show, run pumps the looper, and startedOver builds whichever activity
 * the launcher asked to start next. The steps rely on this order: host properties, launcher,
 * introduction, sign-in, then the map handed to the command fragment.
 */
package fr.calnofen.allexi

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.descendants
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.MarkerOptions
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.backend.BackEnd
import fr.calnofen.allexi.main.BaseActivity
import fr.calnofen.allexi.main.CommandFragment
import fr.calnofen.allexi.main.IntroductionActivity
import fr.calnofen.allexi.main.LoginActivity
import fr.calnofen.allexi.main.mapDelegate
import fr.calnofen.allexi.main.standInMapsLibrary
import fr.calnofen.allexi.utils.Variables
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Starts the app as its users' phone would, under Robolectric (its host here), against the back-end stand-in of
 * stubs/backend: the launcher, the introduction, the sign-in form filled and sent, then the signed-in main screen
 * with the map handed a GoogleMap on a stand-in of Play services' map. Prints what each screen shows and writes a
 * screenshot of the main screen to target/start.png. Run with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    /**
     * The order of the branches matters: EditText and Button are both TextViews, so they are
     * tested first to get their [hint: text] and <text> forms; an invisible view hides its whole
     * subtree.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is EditText -> listOf("[${view.hint}: ${view.text}]")
        view is Button -> listOf("<${view.text}>")
        view is TextView -> listOfNotNull(view.text.toString().takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun show(title: String, activity: Activity) = println("== $title: " + texts(activity.window.decorView).joinToString(" | "))

    /**
     * Twenty passes of 50 ms per second: run(2) idles the looper 40 times over about two seconds
     * of sleep.
     */
    private fun run(seconds: Int) = repeat(seconds * 20) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }

    /**
     * Builds the activity of type T from the next intent that activity started, as Robolectric
     * recorded it, and brings it up to visible.
     */
    private fun <T : Activity> startedOver(activity: Activity, type: Class<T>): T =
        Robolectric.buildActivity(type, shadowOf(activity).nextStartedActivity).setup().visible().get()

    @Test
    fun start() {
        val backEnd = BackEnd()
        // Every host name is pointed at the local back end before the first activity is built.
        for (name in listOf("server.host.name", "hub.host.name", "auth.host.name", "google.api.base"))
            System.setProperty(name, backEnd.url)
        val main = Robolectric.buildActivity(BaseActivity::class.java).setup().visible()

        val introduction = startedOver(main.get(), IntroductionActivity::class.java)
        // Each pass clicks the screen's only button (single() throws if there is none or more than
        // one) and waits a second, until the introduction finishes itself.
        while (!introduction.isFinishing) {
            show("Introduction", introduction)
            (introduction.window.decorView as ViewGroup).descendants.filterIsInstance<Button>().single().performClick()
            run(1)
        }

        // The sign-in screen is read from the launcher's started intents, not from the
        // introduction's.
        val signIn = startedOver(main.get(), LoginActivity::class.java)
        signIn.findViewById<EditText>(R.id.username).setText("demo")
        signIn.findViewById<EditText>(R.id.password).setText("taxi")
        show("Sign-in", signIn)
        signIn.findViewById<View>(R.id.button_login).performClick()
        run(2)
        println("== Signed in: ${Variables.IS_LOGGED_IN}")

        standInMapsLibrary()
        val delegate = mapDelegate()
        CommandFragment.instance.onMapReady(GoogleMap(delegate))
        run(5)
        show("Main screen", main.get())
        // Taxi markers are read back from the addMarker calls the delegate recorded; a marker
        // without a title prints an empty name.
        Mockito.mockingDetails(delegate).invocations.filter { it.method.name == "addMarker" }
            .map { it.getArgument<MarkerOptions>(0) }
            .forEach { println("== Taxi marker: ${it.title ?: ""} at ${it.position.latitude}, ${it.position.longitude}") }

        val screen = main.get().window.decorView
        // The decor view must have been laid out, since a zero width or height makes createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, and its target folder must already exist.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screenshot: target/start.png")
        backEnd.stop()
    }
}
