/*
 * Checks, on an activity that Robolectric builds and starts, that ToastErrorDialog shows its
 * message in white and closes when its root layout is tapped.
 */
package fr.calnofen.allexi.main.dialog

import android.app.Activity
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import com.welremex.tessa.demo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ToastErrorDialogTest {

    @Test
    fun showsTheTextInWhiteAndClosesOnATap() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = ToastErrorDialog("Aucun taxi disponible", activity)
        dialog.show()

        // The text view is looked up by an id from a library's R class rather than the app's, so
        // the dialog's layout is expected to carry that id.
        val text = dialog.findViewById<TextView>(com.facebook.R.id.text)
        assertEquals("Aucun taxi disponible", text.text.toString())
        assertEquals(Color.WHITE, text.currentTextColor)
        assertTrue(dialog.isShowing)

        dialog.findViewById<LinearLayout>(R.id.toast_layout_root).performClick()
        // Runs any work the tap posted to the main looper before the dialog's state is read.
        ShadowLooper.idleMainLooper()
        assertFalse(dialog.isShowing)
    }
}
