package fr.calnofen.allexi.utils

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.maps.SupportMapFragment

/**
 * A map fragment that tells touchListener when a finger lands on the map and when the last one
 * leaves it (GoogleMap reports camera moves, not touches). See MapStateListener.
 */
class TouchableMapFragment : SupportMapFragment() {

    interface OnTouchListener {
        fun onTouch()
        fun onRelease()
    }

    var touchListener: OnTouchListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val mapView = super.onCreateView(inflater, container, savedInstanceState)
        val wrapper = TouchableWrapper(inflater.context)
        // The map view sits inside the wrapper, so every touch goes through the wrapper first.
        wrapper.addView(mapView)
        return wrapper
    }

    private inner class TouchableWrapper(context: Context) : FrameLayout(context) {

        /**
         * The listener is told first, then the map gets the event and its answer is returned, so
         * panning and zooming work as before.
         */
        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> touchListener?.onTouch()
                // A second finger's ACTION_POINTER_UP is not a release; only the last finger's UP,
                // or a CANCEL, ends the touch.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> touchListener?.onRelease()
            }
            return super.dispatchTouchEvent(event)
        }
    }
}
