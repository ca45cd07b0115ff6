package fr.calnofen.allexi.main

import android.location.Location
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.adapter.EditableConstraintAdapter
import fr.calnofen.allexi.components.Searchbar
import fr.calnofen.allexi.model.Taxi
import fr.calnofen.allexi.model.TaxiModel
import fr.calnofen.allexi.utils.MapUtils
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import fr.calnofen.allexi.utils.putDouble

class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver,
    OnMapsSdkInitializedCallback {
    private var mMap: GoogleMap? = null
    private var mSearchbar: Searchbar? = null

    private var mAddressEditText: EditText? = null

    private var mTaxiMarker: Taxi? = null

    private var mTypeBerline: View? = null
    private var mTypeBreak: View? = null
    private var mTypeMonospace: View? = null
    private var mTypeVan: View? = null
    private var mTypePmr: View? = null

    private fun setCrosshairVisible(visible: Boolean) {
        if (visible) {
            if (mMap != null) {
                setMyLocation(true)
                setMapPadding(0, 88, 0, dp2px(88.0))
                if (mStartMarker != null) {
                    val mapPositionBuilder: CameraPosition.Builder = CameraPosition.Builder()
                    val cameraPosition = mapPositionBuilder
                        .target(mStartMarker!!.position)
                        .zoom(14f)
                        .build()
                    mMap?.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
                }
            }
            // The camera target is read from the start marker above, so it must be removed only
            // after that animation is queued.
            if (mStartMarker != null) {
                mStartMarker!!.remove()
                mStartMarker = null
            }
            if (mEndMarker != null) {
                // The destination marker is hidden with alpha rather than removed so it can be
                // shown again when the crosshair goes away.
                mEndMarker!!.setAlpha(0f)
            }
            requireView().findViewById<AppCompatImageButton?>(R.id.crosshair)?.visibility = View.VISIBLE
            requireView().findViewById<AppCompatImageButton?>(R.id.crosshair)?.animate()?.alpha(1f)
                ?.setDuration(100)?.start()
        } else {
            setMyLocation(false)
            if (mEndMarker != null) {
                mEndMarker!!.setAlpha(1f)
            }
            requireView().findViewById<AppCompatImageButton?>(R.id.crosshair)?.animate()
                ?.alpha(0f)
                ?.setDuration(100)
                ?.withEndAction {
                    requireView().findViewById<AppCompatImageButton?>(R.id.crosshair)
                        ?.visibility = View.GONE
                }
                ?.start()
            requireView().findViewById<AppCompatImageView?>(R.id.crosshair_shadow)?.animate()
                ?.alpha(0f)
                ?.start()
            // Leaving crosshair mode rebuilds the start marker from the searchbar's start place.
            setStartMarker(mSearchbar?.startPlace)
        }
    }

    fun baseActivityCall1() {
        val isEmpty: Boolean =
            if (mAddressEditText != null && mAddressEditText!!.text != null && mAddressEditText!!
            .text!!.isEmpty())
            true
            else
                false

        if (isEmpty) {
            // When the start address was cleared the whole panel goes back to phase 0; a cleared
            // destination only drops its marker.
            if (IS_SEARCHING_FROM) {
                Utils.logw("CommandFragment", "baseActivityCall1() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
                setPanelPhase(0)
            } else {
                if (mEndMarker != null) {
                    mEndMarker!!.remove()
                    mEndMarker = null
                }
            }
        }
        setSearchAddress(false, true)
        if (mSearchbar != null) {
            mSearchbar!!.setVisible()
        }
        newCameraCenter()
    }

    fun baseActivityCall2() {
        Utils.logw("CommandFragment", "baseActivityCall2() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
        runOnUI {
            setPanelPhase(0)
        }
    }

    fun baseActivityCall3() {
        runOnUI {
            // The taxi marker is cleared before the reset so the next phase-4 update builds a
            // fresh one.
            if (mTaxiMarker != null) {
                mTaxiMarker!!.marker?.remove()
                mTaxiMarker = null
            }
            Utils.logw("CommandFragment", "baseActivityCall3() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
            setPanelPhase(0)
        }
    }

    fun setLocation(location: Location?) {
        if (location != null && mMap != null) {
            val place = LatLng(location.latitude, location.longitude)
            // The last position is saved even when the camera does not follow.
            BaseActivity.mPreferences.edit().putDouble(Variables.MY_LOCATION.LAST_POS_LAT,
                location.latitude)
                .putDouble(Variables.MY_LOCATION.LAST_POS_LNG, location.longitude)
                .apply()
            // The camera follows the user only in phase 0 and keeps the current zoom.
            if (PANEL_CURRENT_PHASE == 0) {
                val cameraPosition = CameraPosition.Builder()
                    .target(place)
                    .zoom(mMap!!.cameraPosition.zoom)
                    .build()
                mMap?.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
            }
        }
    }

    fun updateTaxiPos(taxiModel: TaxiModel) {

        val lat = taxiModel.driverLatitude
        val lng = taxiModel.driverLongitude

        Utils.logw("CommandFragment", "updateTaxiPos PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")

        // Taxi positions are only tracked in phase 4; updates arriving in any other phase are
        // dropped without touching the marker.
        if(PANEL_CURRENT_PHASE != 4)
            return

        // A 0.0 latitude or longitude is treated as "no position" and skips the update entirely,
        // camera included.
        if(lat != 0.0 && lng != 0.0) {
            with(mTaxiMarker){
                // A new marker is built whenever the tracked taxi or any of its fields is missing,
                // so the first valid fix after a reset always creates one.
                if(this == null || this.marker == null || this.latitude == null || this.longitude == null) {
                    val options = MarkerOptions().position(LatLng(lat, lng))
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.taxi_test_6))
                        .title("Taxi")
                        .anchor(0.5f, 0.5f)

                    // No previous point exists to compute a heading from, so the first marker gets
                    // a random rotation.
                    val bearing = MapUtils.getRandomBearing()
                    options.rotation(bearing)
                    // The creation time is the baseline for the first speed computation on the
                    // next update.
                    mTaxiMarker = Taxi(taxiModel.taxi, lat, lng, "", System.currentTimeMillis()).apply {
                        startRotation = bearing
                    }

                    mTaxiMarker?.marker = mMap?.addMarker(options)

                } else {

                    val currentTime = System.currentTimeMillis()
                    Utils.loge("CommandFragment", "============ [MODE SUIVI] [Taxi ${this.cabId}] ============")
                    Utils.logd("CommandFragment", "old latitude = ${this.latitude} / new latitude = $lat")
                    Utils.logd("CommandFragment", "old longitude = ${this.longitude} / new longitude = $lng")

                    // A move counts only when both latitude and longitude differ from the stored
                    // ones.
                    if(this.latitude != lat && this.longitude != lng) {

                        val timeDiff = currentTime - this.currentTime
                        Utils.logd("CommandFragment", "old time = ${this.currentTime} -  current time = $currentTime donc temps écoulé = $timeDiff")
                        val timeElapsed = Utils.convertMillisToHours(timeDiff)
                        Utils.logd("CommandFragment", "Time elapsed : $timeElapsed heures")
                        val distance = MapUtils.getDistanceFromLatLonInKm(latitude!!, longitude!!, lat, lng)
                        val speed = MapUtils.getSpeed(distance, timeElapsed)
                        Utils.logw("CommandFragment", "La vitesse est de ${speed}Km/h")
                        // Slow moves are ignored: the marker only moves above 10 km/h
                        if(speed <= 10) {
                            Utils.logw("CommandFragment", "La vitesse est inférieure à 10 km/h")
                        } else {

                            val finalLocation = Location("finalTaxiPosition")
                            finalLocation.latitude = lat
                            finalLocation.longitude = lng

                            val bearing = MapUtils.getBearing(LatLng(this.latitude!!, this.longitude!!), LatLng(lat, lng))
                            Utils.logd("CommandFragment", "bearing = $bearing")

                            this@CommandFragment.moveVehicle(this, finalLocation)

                            // Rotation is skipped when the computed bearing is NaN, leaving the
                            // marker at its previous heading.
                            if(!bearing.isNaN())
                                rotateMarker(this, bearing)
                        }
                    } else {
                        Utils.logw("CommandFragment", "La nouvelle localisation est identique à la précédente")
                    }
                    // The timestamp advances on every update, even ignored ones, so each speed is
                    // measured over the last interval only.
                    mTaxiMarker?.currentTime = currentTime
                }
            }

            newCameraCenter()
        }
    }

    private fun addConstraints() {
        // Without an application instance no context exists and the constraint list is left
        // untouched.
        val context = MainApplication.instance?.applicationContext ?: return
        val nbOfColumns = Utils.calculateNbOfColumns(context, 110)
        requireView().findViewById<RecyclerView?>(R.id.recycler_constraints)?.layoutManager = GridLayoutManager(context, nbOfColumns)

        if (Variables.SPE.CONTRAINT_MAP.isNullOrEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.recycler_constraints).visibility = View.GONE
        } else {
            requireView().findViewById<RecyclerView>(R.id.recycler_constraints).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView?>(R.id.recycler_constraints)?.adapter =
                EditableConstraintAdapter(ArrayList(Variables.SPE.CONTRAINT_MAP.toList()), context)
        }
    }

    private fun updateVehicles() {
        // Each vehicle type is shown only when a specification exists for its id.
        mTypeBerline?.visibility = if (Utils.getVehicleSpeFromId(22) == null) View.GONE else View.VISIBLE
        mTypeBreak?.visibility = if (Utils.getVehicleSpeFromId(11) == null) View.GONE else View.VISIBLE
        mTypeMonospace?.visibility = if (Utils.getVehicleSpeFromId(12) == null) View.GONE else View.VISIBLE
        mTypeVan?.visibility = if (Utils.getVehicleSpeFromId(23) == null) View.GONE else View.VISIBLE
        mTypePmr?.visibility = if (Utils.getVehicleSpeFromId(4) == null) View.GONE else View.VISIBLE
        // The default selection is applied after visibilities are set.
        selectVehicleType(defaultVehicleOption())
    }

    companion object {

        /**
         * Static state is shared by every instance of this fragment and survives it being
         * recreated.
         */
        private var PANEL_CURRENT_PHASE = 0
        private var IS_SEARCHING_FROM = false

        internal var mStartMarker: Marker? = null
        internal var mEndMarker: Marker? = null
    }
}
