package fr.calnofen.allexi.main

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.os.SystemClock
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.components.Searchbar
import fr.calnofen.allexi.model.Card
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.model.Taxi
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.utils.MapUtils
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONException

class CommandFragment : Fragment(),
    OnMapReadyCallback,
    LifecycleObserver,
    OnMapsSdkInitializedCallback {

    companion object {
        var PANEL_CURRENT_PHASE = 0

        internal var mEndMarker: Marker? = null
        var mDateTime = 0L
        var mDate: TextView? = null
        var IS_SEARCHING_FROM = false // False => To
        var IS_SEARCHING_ADDRESS = false

        @JvmStatic
        fun runOnUI(runnable: Runnable) {
            // The runnable is always posted to the main looper, so it runs later even when called
            // from the main thread.
            UIHandler.post(runnable)
        }

        private var UIHandler: Handler = Handler(Looper.getMainLooper())

        private var mFragment: CommandFragment? = null
        /**
         * Every call after the first returns the same fragment.
         */
        val instance: CommandFragment
            get() {
                mFragment =
                    if (mFragment == null) CommandFragment() else mFragment
                return mFragment as CommandFragment
            }

        private fun changeDefaultCard(card: Card?, showToast: Boolean = false) {
            // Nothing is sent for a null card or one already marked preferred.
            if (card == null) return
            if (card.preferredCard == true) {
                return
            }
            // The path is the cards endpoint, then "/" and the card id, then the preferred
            // endpoint.
            val urlStr =
                URL.CARDS.getEndpoint() + "/" + card.id + URL.AKOSCB_PREFERRED.getEndpoint()
            val postRequest = Network.Builder
                .post(urlStr)
                .setTag(UrlTag.AKOSCB_CHANGE_DEFAULT_CARD)
                .addHeaders(
                    "Authorization",
                    "Basic " + Network.getAuthStr()
                )
            Network.request(postRequest).getAsOkHttpResponse(ChangeDefaultCardListener(showToast))
        }

        private var mPaymentMethodCC: View? = null
        var IN_MAIN_APP = false
    }

    private var mMap: GoogleMap? = null
    var mSearchbar: Searchbar? = null
    private var mFab: FloatingActionButton? = null
    private var mPaymentCbOnBoard: View? = null
    private var mPaymentMethod: View? = null
    private var mPaymentEspeces: View? = null
    private var mPaymentAmex: View? = null
    private val mTaxis: ArrayList<Taxi> = ArrayList()
    private var mHaveToRequestRadar = true

    fun updatePayments() {
        // Each payment view's visibility is refreshed before the default payment is selected.
        mPaymentMethod?.visibility = if (showPaiementABord()) View.VISIBLE else View.GONE
        mPaymentEspeces?.visibility = if (showPaiementEspeces()) View.VISIBLE else View.GONE
        mPaymentCbOnBoard?.visibility = if (showPaiementCbOnboard()) View.VISIBLE else View.GONE
        mPaymentAmex?.visibility = if (showPaiementAmex()) View.VISIBLE else View.GONE
        mPaymentMethodCC?.visibility = if (showPaiementCbInApp()) View.VISIBLE else View.GONE
        updatePaiementEnCompte()
        selectDefaultPayment()
    }

    private fun updateDestHint() {
        if (Variables.SPE.settings.getDestinationRequired()) {
            mSearchbar?.setArriveeHint(getString(R.string.dest_address_req))
        } else {
            mSearchbar?.setArriveeHint(getString(R.string.dest_address))
        }
    }

    @Throws(JSONException::class)
    fun putRadarMarkers(taxis: JSONArray?) {
        // While this flag is false the whole batch is ignored and existing markers, stale ones
        // included, stay where they are.
        if (!mHaveToRequestRadar) return
        var itt: Taxi
        var taxiToBeDeleted: Taxi?
        var needToBeAdded: Boolean
        val taxisRadar: MutableList<Taxi> = ArrayList()
        if (taxis != null && taxis.length() > 0) {
            var j = 0
            val fieldTaxi = taxis.length()
            while (j < fieldTaxi) {
                val field = taxis.getJSONObject(j)
                val latitude = field.getDouble("latitude")
                val longitude = field.getDouble("longitude")
                val options =
                    MarkerOptions().position(LatLng(latitude, longitude))
                options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.taxi_test_6))
                options.anchor(0.5f, 0.5f)
                val bearing: Float = MapUtils.getRandomBearing()
                options.rotation(bearing)
                val tmpTaxi = Taxi(
                    field.getString("cabId"),
                    latitude,
                    longitude,
                    field.getString("companyName"),
                    System.currentTimeMillis()
                )
                taxisRadar.add(tmpTaxi)
                needToBeAdded = true
                taxiToBeDeleted = null
                for (i in mTaxis) {
                    // The loop does not stop at the first match, so if several tracked taxis are
                    // equal to this one, the last of them is the one updated.
                    if (i == tmpTaxi) {
                        taxiToBeDeleted = i
                        needToBeAdded = false
                    }
                }

                if (needToBeAdded) {
                    // Without a map the taxi is still tracked but has no marker. Later batches
                    // then skip it at the marker check and never refresh its time.
                    tmpTaxi.marker = if (mMap != null) mMap!!.addMarker(options) else null
                    tmpTaxi.startRotation = bearing
                    mTaxis.add(tmpTaxi)
                } else {
                    if (taxiToBeDeleted != null && taxiToBeDeleted.marker != null) {
                        if (taxiToBeDeleted.latitude != null && taxiToBeDeleted.longitude != null) {
                            val currentTime = System.currentTimeMillis()
                            // A move is animated only when both coordinates differ from the stored
                            // ones. The stored time on the next line is refreshed either way, so
                            // the next speed is measured from this batch.
                            if (taxiToBeDeleted.latitude != latitude && taxiToBeDeleted.longitude != longitude) {
                                val deltaTime: Long = currentTime - taxiToBeDeleted.currentTime
                                val deltaTimeInHours: Double = Utils.convertMillisToHours(deltaTime)
                                val distance =
                                    MapUtils.getDistanceFromLatLonInKm(
                                        taxiToBeDeleted.latitude!!,
                                        taxiToBeDeleted.longitude!!,
                                        latitude,
                                        longitude
                                    )
                                val speed: Double = MapUtils.getSpeed(distance, deltaTimeInHours)
                                // A NaN speed also passes this test because every comparison with
                                // NaN is false, so only a real number of 10 or less skips the
                                // animation.
                                if (!(speed <= 10)) {
                                    val targetLoc = Location("finalPosition")
                                    targetLoc.setLatitude(latitude)
                                    targetLoc.setLongitude(longitude)
                                    val dest = MapUtils.getBearing(
                                        LatLng(
                                            taxiToBeDeleted.latitude!!,
                                            taxiToBeDeleted.longitude!!
                                        ),
                                        LatLng(latitude, longitude)
                                    )
                                    moveVehicle(taxiToBeDeleted, targetLoc)
                                    // An undefined bearing only skips the rotation; the move
                                    // toward the new position still runs.
                                    if (!java.lang.Float.isNaN(dest)) rotateMarker(
                                        taxiToBeDeleted, dest
                                    )
                                }
                            }
                            taxiToBeDeleted.currentTime = currentTime
                        }
                    }
                }
                j++
            }
        }
        // Any tracked taxi missing from this batch loses its marker, so a null or empty array
        // clears every marker on the map.
        val countTaxis = mTaxis.size
        // Backwards, since deleteTaxiRadar removes the taxi from mTaxis
        for (i in countTaxis - 1 downTo 0) {
            // Matching here uses the same equality as the lookup above, not object identity.
            if (!taxisRadar.contains(mTaxis[i])) {
                itt = mTaxis[i]
                deleteTaxiRadar(itt)
            }
        }
    }

    /**
     * The duration is in milliseconds; the default animates a move over 30 seconds.
     */
    private fun moveVehicle(currentTaxi: Taxi, finalPosition: Location, duration: Float = 30000f) {
        // A second move for the same taxi is dropped rather than queued while one is still
        // running.
        if (currentTaxi.isInMove) {
            Utils.logw("CommandFragment", "La précédente animation de mouvement n'est pas terminée")
            return
        }
        currentTaxi.isInMove = true
        val currentMarker = currentTaxi.marker ?: return
        val currentLatitude = currentTaxi.latitude
        val currentLongitude = currentTaxi.longitude
        if (currentLatitude == null && currentLongitude == null) {
            Utils.loge("CommandFragment", "Les coordonnées sont incorrect")
            return
        }
        // This Handler binds to the calling thread's Looper, so this method must run on a thread
        // that has one, normally the main thread.
        val handler = Handler()
        val start = SystemClock.uptimeMillis()
        val interpolator = AccelerateDecelerateInterpolator()
        handler.post(
            MoveVehicleRunnable(
                start,
                duration,
                interpolator,
                currentLatitude,
                finalPosition,
                currentLongitude,
                currentMarker,
                currentTaxi,
                handler,
                false
            )
        )
    }

    private fun rotateMarker(currentTaxi: Taxi, toRotation: Float) {
        // A new target angle is dropped while a rotation is still running, so the marker can end
        // up facing the earlier target.
        if (currentTaxi.isInRotation) {
            Utils.logw("CommandFragment", "La précédente animation de rotation n'est pas terminée")
            return
        }
        currentTaxi.isInRotation = true
        Utils.logd("CommandFragment", "Début rotation")
        val handler = Handler()
        val start = SystemClock.uptimeMillis()
        val interpolator = LinearInterpolator()
        handler.post(
            RotateMarkerRunnable(
                start,
                interpolator,
                toRotation,
                currentTaxi,
                handler
            )
        )
    }

    private fun deleteTaxiRadar(taxi: Taxi) {
        // If removing the marker throws, the error is logged and the taxi may stay in mTaxis.
        try {
            if (taxi.marker != null) taxi.marker!!.remove()
            mTaxis.remove(taxi)
        } catch (e: Exception) {
            Utils.loge("CommandFragment", "Une erreur est survenue lors de la suppression du taxi " + taxi.cabId + " de la compagnie " + taxi.companyName + " : " + e.message)
        }
    }

    fun clearTaxisRadar() {
        for (taxi in mTaxis) {
            if (taxi.marker != null) taxi.marker!!.remove()
        }
        // After this the next radar batch treats every taxi as new and adds fresh markers.
        mTaxis.clear()
    }

    private fun setFabVisible(fab: View?, b: Boolean) {
        if (fab == null) return
        if (mFab == null) return
        if (b) {
            // The fab is reset to invisible first, then animated in after 600 ms only if mFab is
            // not fully opaque.
            fab.setAlpha(0f)
            fab.setScaleX(0f)
            fab.setScaleY(0f)
            if (mFab!!.getAlpha() < 1f) fab.animate().setStartDelay(600).alpha(1F).scaleX(1f)
                .scaleY(1F).setDuration(300).setInterpolator(BaseActivity.interpolatorIn).start()
        } else {
            // only hide if the fab passed in argument is mFab.
            if (fab.getId() == mFab!!.getId()) {
                // The hide waits 300 ms and runs only if mFab is at least partly visible.
                if (mFab!!.getAlpha() > 0f) fab.animate().setStartDelay(300).alpha(0F).scaleX(0f)
                    .scaleY(0f).setDuration(300).setInterpolator(BaseActivity.interpolatorOut).start()
            }
        }
    }

    private fun setMyLocation(isEnabled: Boolean) {
        // Both fine and coarse location must be granted. Otherwise the call does nothing, since
        // enabling the location layer without them throws.
        if (ActivityCompat.checkSelfPermission(
                Variables.BASE_ACTIVITY, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
                Variables.BASE_ACTIVITY, Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        if (mMap != null) mMap!!.setMyLocationEnabled(isEnabled)
    }

    fun setProgressVisible() {
        // The progress indicator goes on the departure field when searching the start address,
        // otherwise on the arrival field.
        if (IS_SEARCHING_FROM) {
            mSearchbar?.setDepartProgressVisible()
        } else {
            mSearchbar?.setArriveeProgressVisible()
        }
    }

    inner class AddressResultReceiver(handler: Handler) : ResultReceiver(handler) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            val mAddressOutput =
                resultData.getString("fr.tessa.netcab.RESULT_DATA_KEY")
            val mCity =
                resultData.getString("fr.tessa.netcab.RESULT_DATA_KEY_CITY")
            val mZipCode =
                resultData.getString("fr.tessa.netcab.RESULT_DATA_KEY_ZIPCODE")
            val mNumber =
                resultData.getString("fr.tessa.netcab.RESULT_DATA_KEY_NUMBER")
            val isFrom = resultData.getBoolean("fr.tessa.netcab.RESULT_DATA_KEY_BOOL")
            val pointOnMap = resultData.getBoolean("pointOnMap")
            val needCameraCenter = resultData.getBoolean("needCameraCenter")
            val location: Location? = resultData.getParcelable("fr.tessa.netcab.LOCATION_DATA_EXTRA")
            Utils.logd(
                "CommandFragment",
                "AddressResultReceiver - onReceiveResult : mAddressOutput = " + mAddressOutput + ", city = " + mCity +
                    ", zipCode = " + mZipCode + ", number = " + mNumber + ", isFrom = " + isFrom + ", pointOnMap = " + pointOnMap +
                    ", needCameraCenter = " + needCameraCenter + ", location = " + location
            )
            // Only result code 0 is handled as a found address; any other code resets the
            // departure field, even when an arrival was requested.
            if (resultCode == 0) {
                val model: PlaceModel
                if (isFrom) {
                    model = PlaceModel()
                    model.street = mAddressOutput
                    model.city = mCity
                    model.zipCode = mZipCode
                    model.number = mNumber
                    // With no location the place is stored at 0.0, 0.0.
                    model.latitude = if (location != null) location.latitude else 0.0
                    model.longitude = if (location != null) location.longitude else 0.0
                    setStartPlace(model)
                    mSearchbar?.setDepartProgressHidden()
                } else {
                    model = PlaceModel()
                    model.street = mAddressOutput
                    model.city = mCity
                    model.zipCode = mZipCode
                    model.number = mNumber
                    model.latitude = if (location != null) location.latitude else 0.0
                    model.longitude = if (location != null) location.longitude else 0.0
                    mSearchbar?.setEndPlace(model)
                    mSearchbar?.setArriveeProgressHidden()
                }
                if (pointOnMap) {
                    // This return also skips the camera centering and the radar request below.
                    if (location == null) return
                    // Markers are moved only in panel phases 1 and 2. The price is shown only once
                    // an end marker exists.
                    if (PANEL_CURRENT_PHASE == 1 || PANEL_CURRENT_PHASE == 2) {
                        // Move the marker and display the price
                        if (isFrom) {
                            setStartMarker(model)
                        } else {
                            setEndMarker(model, true)
                        }
                        if (mEndMarker != null) {
                            showPrice(true)
                        }
                    }
                }
                // Center camera when requested
                if (needCameraCenter) newCameraCenter(isFrom, model) else {
                    // The radar is refreshed only in phase 0 and only when the camera is not being
                    // recentered.
                    if (PANEL_CURRENT_PHASE == 0) {
                        requestRadarThread()
                    }
                }
            } else {
                mSearchbar?.resetStartPlace()
                if (mAddressOutput != null) {
                    // The returned text is shown as the departure hint.
                    mSearchbar?.setDepartHint(mAddressOutput)
                }
                mSearchbar?.setDepartProgressHidden()
            }
        }
    }


}
