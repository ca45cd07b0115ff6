/*
 * When the search address animation ends, forces the soft keyboard open through the input method
 * service of Variables.BASE_ACTIVITY. Start and repeat events do nothing.
 */
package fr.calnofen.allexi.main

import android.content.Context
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import fr.calnofen.allexi.utils.Variables

class SearchAddressAnimationListener : Animation.AnimationListener {
    override fun onAnimationRepeat(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {
        val inputMethodManager = Variables.BASE_ACTIVITY.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // Toggling opens the keyboard when it is hidden, and SHOW_FORCED keeps it shown until it
        // is closed explicitly.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }

    override fun onAnimationStart(animation: Animation) {}
}
