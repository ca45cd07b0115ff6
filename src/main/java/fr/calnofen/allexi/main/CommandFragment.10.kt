package fr.calnofen.allexi.main

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.android.gms.maps.model.Marker
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.welremex.tessa.demo.R
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import fr.calnofen.allexi.components.SearchPoi
import fr.calnofen.allexi.components.Searchbar
import fr.calnofen.allexi.components.Toolbar
import fr.calnofen.allexi.helper.AlertHelper
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import java.util.Calendar

class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver, OnMapsSdkInitializedCallback {

    private var mTextOrderButton: TextView? = null
    private var mOrderingState: Int = 0
    private var mTextOrderButtonDesc: TextView? = null
    private var mMap: GoogleMap? = null
    private lateinit var mPanelTaxiListener: SlidingUpPanelLayout.PanelSlideListener
    private lateinit var mPanelListener: SlidingUpPanelLayout.PanelSlideListener
    private var mIsAnUpdate: Boolean = false
    private var mFab: FloatingActionButton? = null
    private var mToolbar: Toolbar? = null
    private var mSearchbar: Searchbar? = null
    private var mTaxiFound: Boolean = false

    var mIsMapTouchEnabled = true
    private var mLibelle: TextView? = null
    private var mHaveToRequestRadar: Boolean= true

    companion object {
        private var mDate: TextView? = null
        private var mDateTime: Long = 0
        var mEndMarker: Marker? = null
        /**
         * Held in the companion object, so every CommandFragment instance reads and writes the
         * same phase, as do mDate, mDateTime and mEndMarker.
         */
        private var PANEL_CURRENT_PHASE = 0
    }

    fun setPanelPhase(phase: Int) {
        PANEL_CURRENT_PHASE = phase
        Utils.loge(
            "CommandFragment",
            "Changement état PANEL_CURRENT_PHASE - Nouvel état $PANEL_CURRENT_PHASE"
        )
        // The drawer is locked closed for every phase. Only phase 0 unlocks it, and only when the
        // user is logged in.
        BaseActivity.mDrawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        when (phase) {

            0 -> {
                mIsMapTouchEnabled = true
                // These map steps need a ready map and are skipped otherwise. mHaveToRequestRadar
                // is still set to true below.
                if (mMap != null) {
                    setMyLocation(true)
                    runRadarThread()

                    mMap?.uiSettings?.isScrollGesturesEnabled = true
                    mMap?.uiSettings?.isZoomGesturesEnabled = true

                    setMapStateListener()
                }

                mHaveToRequestRadar=true
                mIsAnUpdate = false

                if (Variables.IS_LOGGED_IN)
                    BaseActivity.mDrawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)

                // Ordering states 3 to 5 keep "current_trip" so the order can still be shown. Any
                // other state discards it.
                if (mOrderingState == 3 || mOrderingState == 4 || mOrderingState == 5) {
                    mTextOrderButton?.setText(R.string.show_order)
                    mTextOrderButtonDesc?.visibility = View.GONE
                } else {
                    mTaxiFound = false
                    mTextOrderButton?.setText(R.string.button_action1)
                    mTextOrderButtonDesc?.visibility = View.VISIBLE
                    BaseActivity.mPreferences!!.edit().putString("current_trip", "")
                        .apply()
                }

                // requireView() throws if the fragment has no view, so a phase may only be set
                // while the view exists.
                requireView().findViewById<MaterialCardView>(R.id.bottom_sheet)?.visibility =
                    View.VISIBLE
                requireView().findViewById<MaterialCardView>(R.id.bottom_sheet_taxi)?.visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.bottomsheet_taxi_cancel)?.visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.bottomsheet_taxi_end)?.visibility =
                    View.GONE

                animateDrawerIconToBackIcon(false)
                setCrosshairVisible(true)

                requireView().findViewById<LinearLayout>(R.id.bottom_sheet_actions)?.visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.bottom_sheet_second_view)?.visibility =
                    View.GONE

                // In phase 0 the panel is fixed at 88 dp, collapsed, and not draggable.
                requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.panelHeight =
                    dp2px(88.0)
                requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.shadowHeight =
                    0
                requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.setPanelState(
                    SlidingUpPanelLayout.PanelState.COLLAPSED
                )
                requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.isTouchEnabled =
                    false

                setFabVisible(mFab, true)

                hideOrderLayout(false)
                mEndMarker?.remove()
                mEndMarker = null
                clearPolylines()

                mSearchbar?.setVisible()
                mSearchbar?.resetEndPlace()
                mToolbar?.setHidden()

                requireView().findViewById<LinearLayout>(R.id.bottomsheet_taxi_end)?.visibility =
                    View.GONE

                hideOrderLayout(false)
                selectVehicleType(null)
                setDefaultPassengers()
                reinitTripInterface()
            }

            1, 2 -> {
                updateDestHint()
                updatePaiementEnCompte()
                stopRadarThread()
                requireView().findViewById<LinearLayout>(R.id.bottom_sheet_no_coverage)?.visibility = View.GONE
                requireView().findViewById<ScrollView>(R.id.bottom_sheet_srcollview)
                    ?.scrollTo(0, 0)

                // Radar polling is stopped above, and this flag keeps it from being requested
                // again until phase 0 resets it.
                mHaveToRequestRadar=false
                mMap?.uiSettings?.isScrollGesturesEnabled = true
                mMap?.uiSettings?.isZoomGesturesEnabled = true

                setFabVisible(mFab, false)
                setCrosshairVisible(false)

                requireView().findViewById<LinearLayout>(R.id.bottom_sheet_actions)?.visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.bottom_sheet_second_view)?.visibility =
                    View.VISIBLE

                requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.shadowHeight =
                    0
                requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.isTouchEnabled =
                    true

                requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
                    ?.setPanelSlideListener(mPanelListener)
                requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.setPanelState(
                    SlidingUpPanelLayout.PanelState.COLLAPSED
                )

                SearchPoi(this, mSearchbar?.startPlace)
                getAvailable(mSearchbar?.startPlace?.latLng)

                // Phase 1 is an immediate order, marked by mDateTime = 0. Phase 2 is a reservation
                // that shows the booking header.
                if (phase == 1) {
                    requireView().findViewById<RelativeLayout>(R.id.bottomsheet_head_resa)?.visibility =
                        View.GONE

                    mDateTime = 0
                    showOrderLayout(R.string.button_action1)
                } else {

                    // On an update the previously chosen date is kept, and the date dialog is not
                    // reopened.
                    if (!mIsAnUpdate) {
                        val calendar = Calendar.getInstance()
                        mDateTime = calendar.timeInMillis
                        mDate?.text = Utils.timeToStrDate(mDateTime)

                        DateSelectDialog.newInstance(mDateTime).show(
                            Variables.BASE_ACTIVITY!!.supportFragmentManager,
                            "DateSelectDialog"
                        )
                    }

                    requireView().findViewById<RelativeLayout>(R.id.bottomsheet_head_resa)?.visibility =
                        View.VISIBLE
                    showOrderLayout(R.string.button_action2)
                }

                hideSubOptions()

                // The price is shown only once a destination marker exists. Otherwise the panel
                // height is recomputed in a post, after the layout pass.
                if (mEndMarker != null) {
                    showPrice(true)
                } else {
                    requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
                        ?.post { refreshPanelHeight() }
                }
            }

            3, 4 -> {
                hideOrderLayout(false)
                requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.isTouchEnabled = true

                // Resume the trip stored in the preferences, or reset the UI if there is none
                val tripId = BaseActivity.mPreferences!!.getString("current_trip", "")
                if (tripId == null || tripId == "") {
                    // This resets to phase 0 by calling setPanelPhase again. The return stops the
                    // phase 3/4 steps from running on an empty trip id.
                    reinitUIAfterError()
                    return
                }
                // Phase 3 is still searching for a taxi. Phase 4 follows a trip that already has
                // one.
                if (phase == 3) {
                    setSearchingTaxi(tripId)
                } else {
                    followTrip(tripId, false)
                }
            }
        }
    }

    private fun reinitUIAfterError() {
        mOrderingState = 0

        // The trip id is copied into "last_trip" before "current_trip" is blanked. Reversing the
        // order would store an empty last trip.
        BaseActivity.mPreferences!!.edit()
            .putString("last_trip", BaseActivity.mPreferences!!.getString("current_trip", ""))
            .putString("current_trip", "")
            .putInt("app_state", mOrderingState)
            .apply()

        mTaxiFound = false
        AlertHelper.get().cancelAll()

        Utils.logw("CommandFragment","reinitUIAfterError() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
        // mOrderingState is 0 here, so phase 0 takes its else branch. That clears mTaxiFound and
        // "current_trip" again and restores the order button text.
        setPanelPhase(mOrderingState)
        animateDrawerIconToBackIcon(false)
    }

    /**
     * This switches the screen to the pending-trip layout. Radar polling stops, the map freezes
     * (no scroll or zoom gestures, no location layer), and a 270 dp panel uses the taxi slide
     * listener.
     */
    fun setPendingTripUI(){

        stopRadarThread()
        mHaveToRequestRadar = false

        mTaxiFound = false
        setMyLocation(false)

        mIsMapTouchEnabled = false
        mMap?.uiSettings?.isScrollGesturesEnabled = false
        mMap?.uiSettings?.isZoomGesturesEnabled = false

        requireView().findViewById<AppCompatImageButton>(R.id.crosshair)?.visibility = View.GONE
        requireView().findViewById<AppCompatImageView>(R.id.crosshair_shadow)?.alpha = 0f

        requireView().findViewById<MaterialCardView>(R.id.bottom_sheet)?.visibility = View.GONE
        requireView().findViewById<MaterialCardView>(R.id.bottom_sheet_taxi)?.visibility =
            View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.bottomsheet_taxi_cancel)?.visibility =
            View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.bottomsheet_taxi_end)?.visibility =
            View.GONE

        mSearchbar?.setHidden()

        mToolbar?.setVisible()
        mToolbar?.setTitle(getString(R.string.toolbar_action3))

        // Back first collapses an expanded panel. Only a back press on a collapsed panel calls
        // baseActivityCall3().
        mToolbar?.setBackOnClickListener {
            if (requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.panelState == SlidingUpPanelLayout.PanelState.EXPANDED)
                requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.panelState =
                    SlidingUpPanelLayout.PanelState.COLLAPSED
            else {
                Utils.logw("CommandFragment", "setBackOnClickListener() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
                baseActivityCall3()
            }
        }

        requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.shadowHeight = 0
        requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.panelHeight = dp2px(270.0)

        requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.isTouchEnabled = true
        requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.setPanelSlideListener(mPanelTaxiListener)
        requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
    }
    /**
     * Marks the taxi as found even when the UI and phase are left untouched.
     */
    fun followTrip(id: String, isSaved:Boolean?) {

        mTaxiFound = true

        // Only an explicit false switches to phase 4 and rebuilds the pending-trip UI. With null
        // or true, the current phase and UI are kept as they are.
        if(isSaved==false) {
            PANEL_CURRENT_PHASE = 4
            setPendingTripUI()
        }

        mLibelle?.visibility = View.VISIBLE
        mLibelle?.text = this.getString(R.string.r_cup_ration_du_taxi)

        Utils.logw("CommandFragment", "followTrip() PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
        // Polling starts only when the shared phase is 4. A call with isSaved true or null from
        // any other phase shows the label but does not poll.
        if (PANEL_CURRENT_PHASE == 4) runCheckCommingTripsState(true, id)
    }

    private fun setSearchingTaxi(tripId:String) {
        setPendingTripUI()
        preSearchUi()

        Utils.logw("CommandFragment", "setSearchingTaxi() PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
        // setPanelPhase sets the phase to 3 before calling here, and setPendingTripUI leaves it
        // unchanged, so polling starts on that path.
        if (PANEL_CURRENT_PHASE == 3) runCheckCommingTripsState(true, tripId)
    }
    /**
     * This shows the checking layout but never starts trip polling.
     */
    private fun setCheckingUi() {
        setPendingTripUI()
        checkUi()

        Utils.logw("CommandFragment", "setCheckingUi() PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
    }

}
