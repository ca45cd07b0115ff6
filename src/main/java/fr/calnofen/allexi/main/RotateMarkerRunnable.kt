package fr.calnofen.allexi.main

import android.os.Handler
import android.os.SystemClock
import android.view.animation.Interpolator
import fr.calnofen.allexi.model.Taxi

/**
 * One frame of a taxi marker's turn from the taxi's startRotation to toRotation, by the shorter
 * way round, over DURATION_MS from start (uptime); it posts itself again every FRAME_MS until the
 * end. At the end the taxi's startRotation is the new angle and its rotation is over.
 */
class RotateMarkerRunnable(
    private val start: Long,
    private val interpolator: Interpolator,
    private val toRotation: Float,
    private val taxi: Taxi,
    private val handler: Handler
) : Runnable {

    /**
     * Read once when the runnable is built, so a change to taxi.startRotation during the turn does
     * not bend this turn.
     */
    private val fromRotation = taxi.startRotation

    override fun run() {
        val marker = taxi.marker
        if (marker == null) {
            taxi.isInRotation = false
            return
        }
        val elapsed = SystemClock.uptimeMillis() - start
        // Long divided by Float gives a Float. The clamp makes a late last frame land on exactly
        // 1, and the turn then ends.
        val t = interpolator.getInterpolation((elapsed / DURATION_MS).coerceIn(0f, 1f))
        try {
            marker.rotation = rotationAt(fromRotation, toRotation, t)
        } catch (e: Exception) {
            // The marker was removed from the map meanwhile: the turn ends here.
            taxi.isInRotation = false
            return
        }
        if (t < 1f) {
            handler.postDelayed(this, FRAME_MS)
        } else {
            taxi.startRotation = normalize(toRotation)
            taxi.isInRotation = false
        }
    }

    companion object {
        private const val DURATION_MS = 1000f
        private const val FRAME_MS = 16L

        /** The angle at fraction t of the turn from→to taken the shorter way, in [0, 360). */
        fun rotationAt(from: Float, to: Float, t: Float): Float {
            // From 350 to 10: delta is 10 − 350 = −340, and it becomes +20, so the marker turns
            // 20° forward instead of 340° back.
            var delta = normalize(to) - normalize(from)
            if (delta > 180f) delta -= 360f
            if (delta < -180f) delta += 360f
            return normalize(normalize(from) + delta * t)
        }

        /**
         * % keeps the sign of the angle, so −30 % 360 is −30. Adding 360 and taking % again gives
         * 330. It also handles angles beyond ±360.
         */
        private fun normalize(angle: Float): Float = ((angle % 360f) + 360f) % 360f
    }
}
