package fr.calnofen.allexi.utils

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.GoogleMap

/**
 * Turns the map's touches and camera moves into three events: touched (a finger lands), released
 * (the last one leaves) and settled (the camera has stood still for SETTLE_TIME ms with no finger
 * on the map). Settled comes once per stop: the next touch or move starts over. It takes the map's
 * camera move and idle listeners and the fragment's touch listener.
 */
abstract class MapStateListener(
    map: GoogleMap,
    touchableMapFragment: TouchableMapFragment,
    private val activity: Activity) {

    private var mapTouched = false
    private var mapSettled = false
    /**
     * Main looper: the settle check and onMapSettled run on the UI thread, in order with the touch
     * and camera callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Checked again when it fires, so a touch or a finishing activity during the delay cancels it,
     * and mapSettled keeps it to one call per stop.
     */
    private val settle = Runnable {
        if (!mapTouched && !mapSettled && !activity.isFinishing) {
            mapSettled = true
            onMapSettled()
        }
    }

    init {
        map.setOnCameraMoveListener { unsettleMap() }
        // An idle camera under a finger is ignored; the release starts the timer instead.
        map.setOnCameraIdleListener { if (!mapTouched) runSettleTimer() }
        touchableMapFragment.touchListener = object : TouchableMapFragment.OnTouchListener {
            override fun onTouch() {
                mapTouched = true
                unsettleMap()
                onMapTouched()
            }

            override fun onRelease() {
                // Cleared before the timer starts, or the settle check would still see a finger
                // and never fire.
                mapTouched = false
                onMapReleased()
                // Started even when the camera never moved, so a plain tap also ends in settled.
                runSettleTimer()
            }
        }
    }

    private fun unsettleMap() {
        handler.removeCallbacks(settle)
        mapSettled = false
    }

    private fun runSettleTimer() {
        handler.removeCallbacks(settle)
        handler.postDelayed(settle, SETTLE_TIME)
    }

    abstract fun onMapTouched()

    abstract fun onMapReleased()

    abstract fun onMapSettled()

    companion object {
        const val SETTLE_TIME = 500L
    }
}
