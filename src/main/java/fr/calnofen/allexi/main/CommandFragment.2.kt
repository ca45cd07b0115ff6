package fr.calnofen.allexi.main

import android.animation.ValueAnimator
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.android.gms.maps.model.Marker
import com.google.android.material.card.MaterialCardView
import com.welremex.tessa.demo.R
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import fr.calnofen.allexi.components.Searchbar
import fr.calnofen.allexi.components.Toolbar
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import fr.calnofen.allexi.utils.convertDpToPx

class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver, OnMapsSdkInitializedCallback {

    /**
     * The launcher is created in a property initializer because AndroidX only allows
     * registerForActivityResult before the fragment reaches CREATED.
     */
    val duplicateResultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        duplicateResultLauncherHandler(result)
    }

    private var mToolbar: Toolbar? = null
    var mSearchbar: Searchbar? = null

    private var mSlidingUpPanelWasExpanded = false
    private var mSlidingUpPanelAnchored = false

    var isFromSearch = false

    // TAXI FOUND
    private var mTaxiFound = false

    var mResultReceiver: AddressResultReceiver? = null
    var mAddressEditText: EditText? = null
    var mLibelle: TextView? = null

    var mMap: GoogleMap? = null

    // Orders
    var mOrderingState = 0

    var mTextOrderButton: TextView? = null
    var mTextOrderButtonDesc: TextView? = null

    /**
     * These live in the companion, so the panel phase and end marker are shared by every
     * CommandFragment instance rather than held per fragment.
     */
    companion object {
        // Panels
        var PANEL_CURRENT_PHASE = 0

        // Markers
        var mEndMarker: Marker? = null
    }


    private val mPanelListener: PanelSlideListener = object : PanelSlideListener {
        override fun onPanelSlide(panel: View, slideOffset: Float) {
            // The icon turns with the panel: offset 0 gives 0°, 0.5 gives -90°, and fully open
            // gives -180°.
            requireView().findViewById<ImageView>(R.id.sub_options_icon)?.rotation = -180 * slideOffset

            // Searchbar
            if (slideOffset > 0.7) {
                // The isVisible checks make the scroll reset and the sub-option toggle run once
                // per threshold crossing, not on every slide frame.
                if (mToolbar?.isVisible() == false) {
                    mToolbar?.setVisible()
                    requireView().findViewById<ScrollView>(R.id.bottom_sheet_srcollview)?.scrollTo(0, 0)
                    showSubOptions()
                }
            } else if (slideOffset > 0.5) {
                if (mSearchbar?.isVisible() == true) {
                    mSearchbar?.setHidden()
                }
                if (mToolbar?.isVisible() == true) {
                    mToolbar?.setHidden()
                }
            } else {
                if (mSearchbar?.isVisible() == false) {
                    mSearchbar?.setVisible()
                    requireView().findViewById<ScrollView>(R.id.bottom_sheet_srcollview)?.scrollTo(0, 0)
                    hideSubOptions()
                }
            }
        }

        override fun onPanelCollapsed(panel: View) {
            // The panel recenters on collapse only if it was expanded before. Clearing the flag
            // stops later collapse events from recentering again.
            if (mSlidingUpPanelWasExpanded) {
                mSlidingUpPanelWasExpanded = false
                newCameraCenter()
                // Phases 1 and 2 also reset the scroll and recenter a second time. Other phases
                // get only the first recenter.
                when (PANEL_CURRENT_PHASE) {
                    2,
                    1 -> {
                        requireView().findViewById<ScrollView>(R.id.bottom_sheet_srcollview)?.scrollTo(0, 0)
                        newCameraCenter()
                    }
                }
            }
        }

        override fun onPanelExpanded(panel: View) {
            mSlidingUpPanelWasExpanded = true
        }

        override fun onPanelExpandedStateY(view: View, expanded: Boolean) {
            // When expanded, the card loses its radius and margins so it fills the screen edge to
            // edge. When not expanded, it returns to 8dp margins and a 10dp radius.
            if (expanded) {
                requireView().findViewById<MaterialCardView>(R.id.bottom_sheet)?.radius = 0f
                (requireView().findViewById<MaterialCardView>(R.id.bottom_sheet)?.layoutParams as ViewGroup.MarginLayoutParams?)?.setMargins(
                    0,
                    0,
                    0,
                    0
                )

                requireView().findViewById<MaterialCardView>(R.id.bottom_sheet)?.requestLayout()
            } else {
                requireView().findViewById<MaterialCardView>(R.id.bottom_sheet)?.cardElevation = 8f
                requireView().findViewById<MaterialCardView>(R.id.bottom_sheet)?.radius = 10f
                (requireView().findViewById<MaterialCardView>(R.id.bottom_sheet)?.layoutParams as ViewGroup.MarginLayoutParams?)?.setMargins(
                    requireContext().convertDpToPx(8f).toInt(),
                    requireContext().convertDpToPx(8f).toInt(),
                    requireContext().convertDpToPx(8f).toInt(),
                    requireContext().convertDpToPx(8f).toInt()
                )

                requireView().findViewById<MaterialCardView>(R.id.bottom_sheet)?.requestLayout()
            }
        }

        override fun onPanelCollapsedStateY(view: View, expanded: Boolean) {
        }

        override fun onPanelAnchored(panel: View) {}
        override fun onPanelHidden(view: View) {}
        override fun onPanelLayout(view: View, panelState: PanelState) {}
        override fun onPanelHiddenExecuted(view: View, interpolator: Interpolator, i: Int) {}
        override fun onPanelShownExecuted(view: View, interpolator: Interpolator, i: Int) {}
    }

    private val mPanelTaxiListener: PanelSlideListener = object : PanelSlideListener {
        override fun onPanelSlide(panel: View, slideOffset: Float) {}
        override fun onPanelCollapsed(panel: View) {
            // The taxi panel recenters on collapse only after it has been anchored.
            if (mSlidingUpPanelAnchored) {
                mSlidingUpPanelAnchored = false
                newCameraCenter()
            }
        }

        override fun onPanelAnchored(panel: View) {
            mSlidingUpPanelAnchored = true
            // This flag is shared with mPanelListener. Clearing it here means a later collapse
            // does not trigger that listener's recenter.
            if (mSlidingUpPanelWasExpanded) {
                mSlidingUpPanelWasExpanded = false
            }
            newCameraCenter()
        }

        override fun onPanelExpanded(panel: View) {
            mSlidingUpPanelWasExpanded = true
        }

        // Animation for margins change on taxi search
        override fun onPanelExpandedStateY(view: View, expanded: Boolean) {
            val valueAnimator: ValueAnimator
            // The !! below throws if bottom_sheet_taxi is missing. The cast throws if its params
            // are not FrameLayout.LayoutParams.
            val layoutParams = requireView().findViewById<MaterialCardView>(R.id.bottom_sheet_taxi)?.layoutParams as FrameLayout.LayoutParams?
            if (expanded) {
                // The animation starts from the current top margin, so a reversal partway through
                // continues from where the margin is now.
                valueAnimator = ValueAnimator.ofInt(layoutParams!!.topMargin, 0)
                requireView().findViewById<MaterialCardView>(R.id.bottom_sheet_taxi)?.radius = 0f
                requireView().findViewById<MaterialCardView>(R.id.bottom_sheet_taxi)?.cardElevation = 0f

                // Taxi found
                if (mTaxiFound) {
                    // Once a taxi is found, the accent layer is hidden outright and the green
                    // layer is revealed or unrevealed in its place.
                    requireView().findViewById<FrameLayout>(R.id.bg_color_reveal_accent)?.visibility = View.INVISIBLE
                    Utils.revealView(requireView().findViewById(R.id.bg_color_reveal_green))
                } else {
                    Utils.revealView(requireView().findViewById(R.id.bg_color_reveal_accent))
                }

                this@CommandFragment.hideToolbarTitle()
            } else {
                valueAnimator = ValueAnimator.ofInt(layoutParams!!.topMargin, Utils.convertDpToPixel(8, Variables.BASE_ACTIVITY))
                requireView().findViewById<MaterialCardView>(R.id.bottom_sheet_taxi)?.radius = Utils.convertDpToPixel(10, Variables.BASE_ACTIVITY).toFloat()
                requireView().findViewById<MaterialCardView>(R.id.bottom_sheet_taxi)?.cardElevation = 8f

                // Taxi found
                if (mTaxiFound) {
                    requireView().findViewById<FrameLayout>(R.id.bg_color_reveal_accent)?.visibility = View.INVISIBLE
                    Utils.unrevealView(requireView().findViewById(R.id.bg_color_reveal_green))
                } else {
                    Utils.unrevealView(requireView().findViewById(R.id.bg_color_reveal_accent))
                }

                this@CommandFragment.showToolbarTitle()
            }
            // All four margins take the top margin's animated value. They end up equal even if
            // they started different; for example, collapsing animates each from 0 to 8dp.
            valueAnimator.addUpdateListener { valueAnimator2: ValueAnimator ->
                val layoutParams = requireView().findViewById<MaterialCardView>(R.id.bottom_sheet_taxi)?.layoutParams as FrameLayout.LayoutParams?
                layoutParams!!.topMargin = valueAnimator2.animatedValue as Int
                layoutParams.leftMargin = valueAnimator2.animatedValue as Int
                layoutParams.rightMargin = valueAnimator2.animatedValue as Int
                layoutParams.bottomMargin = valueAnimator2.animatedValue as Int
                requireView().findViewById<MaterialCardView>(R.id.bottom_sheet_taxi)?.requestLayout()
            }
            valueAnimator.duration = 250
            valueAnimator.start()
            requireView().findViewById<MaterialCardView>(R.id.bottom_sheet_taxi)?.invalidate()
        }

        override fun onPanelCollapsedStateY(view: View, expanded: Boolean) {
        }

        override fun onPanelHidden(panel: View) {}
        override fun onPanelLayout(view: View, panelState: PanelState) {}
        override fun onPanelHiddenExecuted(view: View, interpolator: Interpolator, i: Int) {}
        override fun onPanelShownExecuted(view: View, interpolator: Interpolator, i: Int) {}
    }

    // Handlers

    private fun listenerFromHandler(placeModel: PlaceModel) {
        // Indicates search query changed
        isFromSearch = true

        // In phase 0 only the start place is set and the camera moves. Markers are set only in
        // later phases, and price is shown only once an end marker exists.
        setStartPlace(placeModel)
        if (PANEL_CURRENT_PHASE != 0) {
            setStartMarker(placeModel)
            if (mEndMarker != null) showPrice(true)
        }
        newCameraCenter(true, placeModel)
    }

    private fun listenerToHandler(placeModel: PlaceModel) {
        mSearchbar?.setEndPlace(placeModel)
        // The end marker is set in every phase, but price is shown only outside phase 0.
        setEndMarker(placeModel, true)

        if (PANEL_CURRENT_PHASE != 0) showPrice(true)
        newCameraCenter(false)
    }
}
