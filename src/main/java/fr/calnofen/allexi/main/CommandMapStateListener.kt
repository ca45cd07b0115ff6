/*
 * Reacts to touches on the order screen's map through the MapStateListener callbacks. In the
 * actions phase, a touch lifts the crosshair and fades its shadow. When the map settles, the
 * sliding panel collapses, the crosshair is updated and, unless the move came from a search, the
 * fragment's intent service starts. In other phases a touch collapses the sliding panel instead.
 * Both callbacks check fragment.mIsMapTouchEnabled, and fragment.view must be non-null when they
 * run, since it is read with !!.
 */
package fr.calnofen.allexi.main

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.gms.maps.GoogleMap
import com.welremex.tessa.demo.R
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import fr.calnofen.allexi.utils.MapStateListener
import fr.calnofen.allexi.utils.TouchableMapFragment
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables

internal class CommandMapStateListener(
    private val fragment: CommandFragment,
    map: GoogleMap,
    mapFragment: TouchableMapFragment,
    activity: BaseActivity) : MapStateListener(map, mapFragment, activity) {

    override fun onMapReleased() {}

    override fun onMapTouched() {
        if (!fragment.mIsMapTouchEnabled) return

        if (CommandFragment.PANEL_CURRENT_PHASE == CommandFragment.PANEL_PHASE_ACTIONS) {
            fragment.apply {
                // Marks the camera move as made by hand, so the next onMapSettled in this phase
                // starts the intent service.
                isFromSearch = false

                Utils.logd("CommandFragment", "onMapTouched : isFromSearch = $isFromSearch")
            }

            // The crosshair moves 30 pixels up and 10 pixels left over 300 ms while its shadow
            // drops to 40% opacity, showing the pin as lifted.
            fragment.view!!.findViewById<AppCompatImageButton>(R.id.crosshair)
                .animate()
                .translationY(-30f)
                .translationX(-10f)
                .setDuration(300)
                .setInterpolator(BaseActivity.interpolatorIn)
                .start()

            fragment.view!!.findViewById<AppCompatImageView>(R.id.crosshair_shadow)
                .animate()
                .alpha(0.4f)
                .setDuration(200)
                .start()

        } else {
            val panelAddress =
                fragment.view!!.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)

            panelAddress?.setPanelState(PanelState.COLLAPSED)
        }
    }

    override fun onMapSettled() {
        Utils.logd("CommandFragment", "MapStateListener - onMapSettled()")

        val panelAddress =
            fragment.view!!.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)

        // A hidden panel is brought back to collapsed even when map touch is disabled.
        if (panelAddress?.panelState === PanelState.HIDDEN) {
            val panelEtape =
                fragment.view!!.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)

            panelEtape?.setPanelState(PanelState.COLLAPSED)
        }

        if (fragment.mIsMapTouchEnabled) {    // Si sliding panel visible, on le réduit
            val panelEtape =
                fragment.view!!.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)

            panelEtape?.setPanelState(PanelState.COLLAPSED)

            if (CommandFragment.PANEL_CURRENT_PHASE == CommandFragment.PANEL_PHASE_ACTIONS) {
                fragment.updateCrosshair()

                if (!fragment.isFromSearch)
                    fragment.startIntentService()
            }
        } else if (!Variables.IS_LOGGED_IN)
            fragment.runRadarThread()   // Démarrage du radar si l'usager n'est pas connecté
    }
}
