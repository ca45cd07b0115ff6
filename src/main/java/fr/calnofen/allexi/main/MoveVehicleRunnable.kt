package fr.calnofen.allexi.main

import android.location.Location
import android.os.Handler
import android.os.SystemClock
import android.view.animation.Interpolator
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import fr.calnofen.allexi.model.Taxi

/**
 * One frame of a taxi marker's move from (startLatitude, startLongitude) to finalPosition over
 * duration milliseconds from start (uptime): it places the marker where the interpolator puts it
 * and posts itself again every FRAME_MS until the end. At the end the taxi holds its new position,
 * its move is over, and the marker is hidden when hideMarker is set.
 */
class MoveVehicleRunnable(
    private val start: Long,
    private val duration: Float,
    private val interpolator: Interpolator,
    private val startLatitude: Double,
    private val finalPosition: Location,
    private val startLongitude: Double,
    private val marker: Marker,
    private val taxi: Taxi,
    private val handler: Handler,
    private val hideMarker: Boolean
) : Runnable {

    override fun run() {
        val elapsed = SystemClock.uptimeMillis() - start
        val fraction = if (duration <= 0f) 1f else (elapsed / duration).coerceIn(0f, 1f)
        val t = interpolator.getInterpolation(fraction).toDouble()
        val latitude = t * finalPosition.latitude + (1 - t) * startLatitude
        val longitude = t * finalPosition.longitude + (1 - t) * startLongitude
        try {
            marker.position = LatLng(latitude, longitude)
        } catch (e: Exception) {
            // The marker was removed from the map meanwhile: the move ends here.
            taxi.isInMove = false
            return
        }
        if (fraction < 1f) {
            handler.postDelayed(this, FRAME_MS)
        } else {
            taxi.latitude = finalPosition.latitude
            taxi.longitude = finalPosition.longitude
            taxi.isInMove = false
            marker.isVisible = !hideMarker
        }
    }

    private companion object {
        const val FRAME_MS = 16L
    }
}
