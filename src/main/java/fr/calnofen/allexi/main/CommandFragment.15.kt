package fr.calnofen.allexi.main

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.welremex.tessa.demo.R
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import fr.calnofen.allexi.components.Searchbar
import fr.calnofen.allexi.components.Toolbar
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.model.Taxi
import fr.calnofen.allexi.utils.MapUtils
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Utils.convertDpToPixel
import fr.calnofen.allexi.utils.Utils.logw
import fr.calnofen.allexi.utils.Variables

class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver, OnMapsSdkInitializedCallback {
    private var mToolbar: Toolbar? = null
    private var mMap: GoogleMap? = null
    private var mSlidingUpPanelAnchored = false
    private var mDestinationView: View? = null
    private var mSearchbar: Searchbar? = null
    private var mLibelle: TextView? = null
    private var mTaxiFound = false

    private var mTaxiMarker: Taxi? = null
    private var mOrderingState = 0

    /**
     * Copies the libelle_found text into the toolbar title. The title then jumps 16 dp down
     * instantly and fades in back to its resting position.
     */
    private fun hideToolbarTitle(context: CommandFragment) {
        mToolbar?.let {
            context.requireView().findViewById<TextView>(R.id.libelle_found).apply {
                it.setTitle(text.toString())
            }
        }

        mToolbar!!.title.animate()
            .y(convertDpToPixel(16, Variables.BASE_ACTIVITY!!))
            .setDuration(0).setStartDelay(0)
            .withEndAction {
                mToolbar!!.title.animate()
                    .alpha(1f)
                    .y(0f)
                    .setDuration(300)
                    .setInterpolator(BaseActivity.interpolatorIn)
                    .start()
            }
            .start()
    }

    /**
     * Fades the title out while it drops 16 dp, swaps in toolbar_action3, jumps it to 16 dp above,
     * then slides it back in. The found label or mLibelle is revealed only after that.
     */
    private fun showToolbarTitle() {
        mToolbar?.title!!.animate()
            .setStartDelay(150)
            .alpha(0f)
            .y(convertDpToPixel(16, Variables.BASE_ACTIVITY!!))
            .setDuration(300)
            .setInterpolator(BaseActivity.interpolatorIn)
            .withEndAction {
                mToolbar?.let { it.setTitle(getString(R.string.toolbar_action3)) }

                mToolbar?.title!!.animate()
                    .y(convertDpToPixel(-16, Variables.BASE_ACTIVITY!!))
                    .setDuration(0)
                    .setStartDelay(0)
                    .withEndAction {
                        mToolbar?.title!!.animate()
                            .setStartDelay(150)
                            .alpha(1f)
                            .y(0f)
                            .setDuration(300)
                            .setInterpolator(BaseActivity.interpolatorOut)
                            .start()

                        // Which label slides in depends on mTaxiFound: libelle_found goes to 0 dp,
                        // mLibelle to 25 dp.
                        if (mTaxiFound) {
                            requireView().findViewById<TextView>(R.id.libelle_found)?.visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.libelle_found)!!.animate()
                                .y(convertDpToPixel(0, Variables.BASE_ACTIVITY!!))
                                .setDuration(300)
                                .setInterpolator(BaseActivity.interpolatorIn)
                                .start()
                        } else {
                            mLibelle?.visibility = View.VISIBLE
                            mLibelle!!.animate()
                                .y(convertDpToPixel(25, Variables.BASE_ACTIVITY!!))
                                .setDuration(300)
                                .setInterpolator(BaseActivity.interpolatorIn)
                                .start()
                        }
                    }
                    .start()
            }
            .start()
    }

    /**
     * Centres the camera for the current panel phase. In phase 0 it zooms to placeModel at level
     * 14, and a null placeModel or null LatLng leaves the camera unchanged. Otherwise it frames
     * the markers and sets the map padding first.
     */
    private fun newCameraCenter(isFrom: Boolean = false, placeModel: PlaceModel? = null) {
        logw("CommandFragment", "newCameraCenter - isFrom = $isFrom - placeModel = $placeModel")
        val cu: CameraUpdate? = if (PANEL_CURRENT_PHASE == 0) {
            val target = placeModel?.getLatLng()

            target?.let {
                val cameraPosition = CameraPosition.Builder()
                    .target(target)
                    .zoom(14f)
                    .build()
                CameraUpdateFactory.newCameraPosition(cameraPosition)
            }
        } else {
            val size = Utils.screenSize(Variables.BASE_ACTIVITY!!)
            // The anchored panel is treated as 42% of the screen height, e.g. 2000 px tall gives a
            // bottom padding of 840.
            val h = (size!!.y * 0.42).toDouble()

            // Without a start marker there is nothing to frame, so neither padding nor camera
            // changes.
            if (mStartMarker == null) return

            // Bounds are used only when a second point (end or taxi) can exist; a lone start
            // marker gets a fixed zoom instead.
            if (mEndMarker != null || mTaxiMarker != null) {
                val boundsBuilder = LatLngBounds.Builder()

                // In ordering state 5 the start marker is hidden and left out of the bounds. Alpha
                // is written only when it differs, to skip redundant marker updates.
                if (mOrderingState != 5) {
                    if (mStartMarker?.alpha != 1f) mStartMarker?.alpha = 1f
                    boundsBuilder.include(mStartMarker!!.position)
                } else {
                    if (mStartMarker?.alpha != 0f) mStartMarker?.alpha = 0f
                }

                // In ordering state 4, or when there is no end marker, the end point is hidden and
                // not framed.
                if (mEndMarker != null && mOrderingState != 4) {
                    if (mEndMarker?.alpha != 1f) mEndMarker?.alpha = 1f
                    boundsBuilder.include(mEndMarker!!.position)
                } else {
                    if (mEndMarker?.alpha != 0f) mEndMarker?.alpha = 0f
                }

                // The taxi counts only when both coordinates are present.
                if (mTaxiMarker != null && mTaxiMarker!!.latitude != null && mTaxiMarker!!.longitude != null) {
                    boundsBuilder.include(
                        LatLng(
                            mTaxiMarker!!.latitude!!,
                            mTaxiMarker!!.longitude!!
                        )
                    )
                }

                // When anchored, the bottom inset follows the panel share of the screen. Otherwise
                // it is the collapsed panel height, with a top inset of 140, 82 or 80 depending on
                // whether the search bar and the destination view are shown.
                if (mSlidingUpPanelAnchored) {
                    val newBounds = boundsBuilder.build()
                    val padding: Int // offset from edges of the map in pixels

                    padding = dp2px(50.0)
                    setMapPadding(0, 140, 0, h.toInt())
                    CameraUpdateFactory.newLatLngBounds(newBounds, padding)
                } else {
                    val newBounds = boundsBuilder.build()
                    val padding: Int // offset from edges of the map in pixels

                    padding = dp2px(50.0)

                    val mDummyActionBarSize = 82

                    if (mSearchbar != null && mSearchbar!!.isVisible() && mDestinationView != null && mDestinationView!!.visibility == View.VISIBLE) {
                        setMapPadding(0, 140, 0, requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout).panelHeight)
                    } else if (mSearchbar != null && mSearchbar!!.isVisible()) {
                        setMapPadding(0, mDummyActionBarSize, 0, requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout).panelHeight)
                    } else {
                        setMapPadding(0, 80, 0, requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout).panelHeight)
                    }

                    CameraUpdateFactory.newLatLngBounds(newBounds, padding)
                }
            } else {
                val cameraPosition = CameraPosition.Builder()
                    .target(mStartMarker!!.position)
                    .zoom(14f)
                    .build()

                val mDummyActionBarSize = 82
                if (mSlidingUpPanelAnchored) {
                    setMapPadding(0, 140, 0, h.toInt())
                } else {
                    if (mSearchbar != null && mSearchbar!!.isVisible() && mDestinationView != null && mDestinationView!!.visibility == View.VISIBLE) {
                        setMapPadding(0, 140, 0, requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout).panelHeight)
                    } else if (mSearchbar != null && mSearchbar!!.isVisible()) {
                        setMapPadding(0, mDummyActionBarSize, 0, requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout).panelHeight)
                    } else {
                        setMapPadding(0, 80, 0, requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout).panelHeight)
                    }
                }

                CameraUpdateFactory.newCameraPosition(cameraPosition)
            }
        }

        // The 1000 ms animation reports completion or cancellation to CameraCancelCallback along
        // with isFrom.
        if (cu != null && mMap != null) mMap!!.animateCamera(cu, 1000, CameraCancelCallback(isFrom, this@CommandFragment))
    }

    fun clearPolylines() {
        MapUtils.clearDirection()
        MapUtils.clearSource()
        MapUtils.clearDest()
    }

    /**
     * Adding 0.5 rounds to the nearest pixel, e.g. 50 dp at density 2.625 gives 131.25 + 0.5,
     * which becomes 131.
     */
    private fun dp2px(dp: Double): Int {
        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }

    companion object {
        private var PANEL_CURRENT_PHASE = 0

        /**
         * Held in the companion object, so the markers are shared by every instance and outlive a
         * single fragment view.
         */
        var mStartMarker: Marker? = null
        var mEndMarker: Marker? = null
    }
}
