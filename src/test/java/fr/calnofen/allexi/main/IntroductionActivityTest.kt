/*
 * Walks the introduction screen's three slides by tapping its one visible button. On each slide it
 * checks the title and description, and at the end it checks that the last tap finishes the
 * activity.
 */
package fr.calnofen.allexi.main

import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
class IntroductionActivityTest {

    /**
     * A view that is not VISIBLE drops its whole subtree, so only the texts actually shown are
     * collected, in layout order.
     */
    private fun shown(view: View): List<TextView> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { shown(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun showsTheThreeSlidesInOrderThenFinishes() {
        val activity = Robolectric.buildActivity(IntroductionActivity::class.java).setup().visible().get()
        val slides = listOf(
            R.string.tuto_1_title to R.string.tuto_1_desc,
            R.string.tuto_2_title to R.string.tuto_2_desc,
            R.string.tuto_3_title to R.string.tuto_3_desc,
        )

        slides.forEachIndexed { index, (title, desc) ->
            val views = shown(activity.window.decorView)
            // Buttons are TextViews too, so they are removed to leave just the title and
            // description.
            val texts = views.filter { it !is Button }.map { it.text.toString() }
            assertEquals(listOf(activity.getString(title), activity.getString(desc)), texts)
            assertFalse(activity.isFinishing)

            // single() fails unless exactly one button is visible on the slide.
            val next = views.filterIsInstance<Button>().single()
            // The first two slides say Suivant and the third says Terminer.
            assertEquals(if (index < 2) "Suivant" else "Terminer", next.text.toString())
            next.performClick()
            // Lets the slide change posted by the tap run before the next slide is read.
            ShadowLooper.idleMainLooper()
        }
        assertTrue(activity.isFinishing)
    }
}
