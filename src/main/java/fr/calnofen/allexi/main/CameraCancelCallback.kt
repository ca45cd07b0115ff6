package fr.calnofen.allexi.main

import com.google.android.gms.maps.GoogleMap
import fr.calnofen.allexi.utils.Utils

/**
 * Ends CommandFragment's camera animation (newCameraCenter). When the camera has reached a new
 * start place (isFrom) in phase 0, the radar is asked for the taxis around it; an animation
 * stopped by the user's touch asks nothing, the map's settle does the rest.
 */
class CameraCancelCallback(
    private val isFrom: Boolean,
    private val fragment: CommandFragment
) : GoogleMap.CancelableCallback {

    override fun onFinish() {
        Utils.logd("CameraCancelCallback", "onFinish - isFrom = $isFrom")
        if (isFrom && CommandFragment.PANEL_CURRENT_PHASE == CommandFragment.PANEL_PHASE_ACTIONS)
            fragment.requestRadarThread()
    }

    override fun onCancel() {
        Utils.logd("CameraCancelCallback", "onCancel - isFrom = $isFrom")
    }
}
