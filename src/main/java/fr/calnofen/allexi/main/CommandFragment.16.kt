package fr.calnofen.allexi.main

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseAndJSONArrayRequestListener
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.components.Searchbar
import fr.calnofen.allexi.network.AvailableRequest
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.TokenRequest
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.utils.FetchAddressIntentService
import fr.calnofen.allexi.utils.MapUtils
import fr.calnofen.allexi.utils.TouchableMapFragment
import fr.calnofen.allexi.utils.Utils.logd
import fr.calnofen.allexi.utils.Utils.loge
import fr.calnofen.allexi.utils.Utils.logw
import fr.calnofen.allexi.utils.Variables.BASE_ACTIVITY
import fr.calnofen.allexi.utils.Variables.FAB_POSITION_CLICKED
import fr.calnofen.allexi.utils.Variables.IS_LOGGED_IN
import fr.calnofen.allexi.utils.Variables.LOCATION
import fr.calnofen.allexi.utils.Variables.MY_LOCATION
import fr.calnofen.allexi.utils.Variables.SPE
import fr.calnofen.allexi.utils.Variables.TOKEN
import fr.calnofen.allexi.utils.getDouble
import kotlin.concurrent.thread
import okhttp3.Response
import org.json.JSONArray

class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver, OnMapsSdkInitializedCallback  {

    private var mapFragment: TouchableMapFragment? = null
    var mMap: GoogleMap? = null
    var mSearchbar: Searchbar? = null
    var mResultReceiver: AddressResultReceiver? = null


    @SuppressLint("MissingPermission")
    override fun onMapReady(googleMap: GoogleMap) {

        logd(TAG, "onMapReady()")

        mMap = googleMap
        setMyLocation(true)

        mMap?.uiSettings?.isMyLocationButtonEnabled = false
        mMap?.uiSettings?.isRotateGesturesEnabled = false
        mMap?.uiSettings?.isMapToolbarEnabled = false
        mMap?.uiSettings?.isTiltGesturesEnabled = false
        mMap?.setMaxZoomPreference(19F)

        context?.let { context ->
            mMap?.setMapStyle(
                MapUtils.getMapStyle(
                    resources,
                    context
                )
            )
        }

        // Logged-out users get a smaller top inset. When logged in, padding is set only in phase
        // 0, otherwise the current padding is kept.
        if (!IS_LOGGED_IN) setMapPadding(0, 24, 0, dp2px(84.0))
        else {
            if(PANEL_CURRENT_PHASE == 0) {
                setMapPadding(0, 88, 0, dp2px(88.0))
            }
        }

        val lastLat = BaseActivity.mPreferences.getDouble(MY_LOCATION.LAST_POS_LAT, 0.0)
        val lastLng = BaseActivity.mPreferences.getDouble(MY_LOCATION.LAST_POS_LNG, 0.0)
        val lastLocation = LatLng(lastLat, lastLng)

        // A stored 0.0 means no position was saved. If either coordinate is zero, the camera shows
        // a wide zoom-6 view around the stored point instead of zoom 14.
        val cameraPosition = if(lastLat != 0.0 && lastLng != 0.0) {
            CameraPosition.Builder()
                .target(lastLocation)
                .zoom(14F)
                .build()
        }
        else {
            CameraPosition.Builder()
                .target(lastLocation)
                .zoom(6F)
                .build()
        }

        mMap?.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))

        // The radar is started only in the initial panel phase.
        if(PANEL_CURRENT_PHASE == 0) {
            runRadarThread()
        }

        mMap?.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDragStart(marker: Marker) {

                // This clears the matching search field as soon as the drag starts, and
                // onMarkerDragEnd refills it from the new position.
                if(mStartMarker != null && marker.title == mStartMarker?.title) {
                    mSearchbar?.resetStartPlace()
                }

                if(mEndMarker != null && marker.title == mEndMarker?.title) {
                    mSearchbar?.resetEndPlace()
                }
            }

            override fun onMarkerDrag(marker: Marker) {
            }

            override fun onMarkerDragEnd(marker: Marker) {
                var intent = Intent()

                // Markers are matched by title. If both markers share a title, the end branch runs
                // last and sets TEXT_EDIT_FROM to false. A marker matching neither adds no
                // TEXT_EDIT_FROM extra.
                if(mStartMarker != null && marker.title == mStartMarker?.title) {
                    intent.putExtra("fr.tessa.netcab.TEXT_EDIT_FROM", true)
                    mSearchbar?.setDepartProgressVisible()
                }

                if(mEndMarker != null && marker.title == mEndMarker?.title) {
                    intent.putExtra("fr.tessa.netcab.TEXT_EDIT_FROM", false)
                    mSearchbar?.setArriveeProgressVisible()
                }

                intent.putExtra("fr.tessa.netcab.RECEIVER", mResultReceiver)

                val location = Location("")
                location.longitude = marker.position.longitude
                location.latitude = marker.position.latitude

                intent.putExtra("fr.tessa.netcab.LOCATION_DATA_EXTRA", location)
                intent.putExtra("pointOnMap", true)

                FetchAddressIntentService.enqueueWork(MainApplication.getInstance()!!.applicationContext, intent)
            }
        })

      setMapStateListener()

      // FAB_POSITION_CLICKED is set only when both fine and coarse location are denied. If either
      // is granted, GPS is checked instead.
      if (ActivityCompat.checkSelfPermission(BASE_ACTIVITY, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(BASE_ACTIVITY, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            FAB_POSITION_CLICKED = true
            logd(TAG, "FAB_POSITION_CLICKED = $FAB_POSITION_CLICKED")
        } else {
        checkGPS(BASE_ACTIVITY)
      }
    }

  private fun setMapStateListener() {
    // This needs both mMap and mapFragment to be non-null, so it can only run after onMapReady has
    // set mMap. The listener instance is not stored.
    object: TouchableMapFragment.MapStateListener(mMap!!, mapFragment!!, BASE_ACTIVITY) {
      override fun onMapTouched() {

      }

      override fun onMapReleased() {
        startIntentService(false)
      }
    }
  }

  override fun onMapsSdkInitialized(renderer: MapsInitializer.Renderer) {
    when (renderer) {
      MapsInitializer.Renderer.LATEST -> logd(TAG, "The latest version of the renderer is used.")
      MapsInitializer.Renderer.LEGACY -> logd(TAG, "The legacy version of the renderer is used.")
    }
  }


  /**
   * This always fills the departure field. It geocodes either the last known LOCATION or the
   * current camera centre.
   */
  private fun startIntentService(needCameraCenter: Boolean? = false, myLocationRequested: Boolean = false) {

    logw(TAG, "startIntentService")

    val intent = Intent()

    intent.putExtra("fr.tessa.netcab.RECEIVER", mResultReceiver)
    intent.putExtra("needCameraCenter", needCameraCenter)
    intent.putExtra("fr.tessa.netcab.TEXT_EDIT_FROM", true)

    mSearchbar?.setDepartProgressVisible()
    val location = Location("")

    if(myLocationRequested) {
      location.longitude = LOCATION.longitude
      location.latitude = LOCATION.latitude
    }
    else {
      location.longitude = mMap!!.cameraPosition.target.longitude
      location.latitude = mMap!!.cameraPosition.target.latitude
    }

    intent.putExtra("fr.tessa.netcab.LOCATION_DATA_EXTRA", location)

    FetchAddressIntentService.enqueueWork(MainApplication.getInstance()!!.applicationContext, intent)
  }

  /**
   * Requires the fragment view to exist. The crosshair returns to its origin in 100 ms and its
   * shadow fades out in 200 ms.
   */
  fun updateCrosshair() {

    view!!.findViewById<AppCompatImageButton>(R.id.crosshair).animate()
      .translationY(0F)
      .translationX(0F)
      .setDuration(100)
      .setInterpolator(BaseActivity.interpolatorOut)
      .start()

    view!!.findViewById<AppCompatImageView>(R.id.crosshair_shadow).animate()
      .alpha(0F)
      .setDuration(200)
      .start()
  }


    fun requestRadar(inCommand: Boolean = false) {

        thread {

            // When the current token is invalid, a second call without the flag is tried if the
            // first fails. If both fail, the thread ends before any request is built.
            if (!TokenRequest.accessTokenIsValid() && !TokenRequest.accesToken(true)) {
                if (!TokenRequest.accesToken()) {
                    loge(TAG, "Impossible de récupérer le token")
                    return@thread
                }
            }

            // The map's projection and camera are read below, and GoogleMap must be used on the
            // main thread.
            activity?.runOnUiThread {

                loge(TAG, "RADAR")

                var mRadius: Int

                // Radius of the visible region: half its diagonal in metres (haversine, Earth radius in miles)
                val nWLatLng = mMap!!.projection.visibleRegion.farRight
                val seLatLng = mMap!!.projection.visibleRegion.nearLeft
                val earthRadius = 3958.75
                val latDiff = Math.toRadians(seLatLng.latitude - nWLatLng.latitude)
                val lngDiff = Math.toRadians(seLatLng.longitude - nWLatLng.longitude)

                val a = Math.sin(latDiff / 2) * Math.sin(latDiff / 2) +
                        Math.cos(Math.toRadians(nWLatLng.latitude)) * Math.cos(
                    Math.toRadians(
                        seLatLng
                            .latitude
                    )
                ) *
                        Math.sin(lngDiff / 2) * Math.sin(lngDiff / 2)
                val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
                val distance = c * earthRadius

                // The distance is in miles, so multiplying by 1609 gives metres and halving gives
                // the radius. For example, a 2-mile diagonal gives 3218 m and a radius of 1609.
                mRadius = ((distance * 1609).toFloat() / 2).toInt()

                val builder = Network.Builder.getHub(URL.RADAR).setTag(UrlTag.RADAR)
                    .addHeaders("Authorization", "Bearer " + TOKEN.TOKEN?.access_token)
                    .addHeaders("Domain-Id", "toulon")
                    .addQueryParameter("latitude", mMap!!.cameraPosition.target.latitude.toString())
                    .addQueryParameter("longitude", mMap!!.cameraPosition.target.longitude.toString())
                    .addQueryParameter("radius", mRadius.toString())

                val subscriberCode = BaseActivity.mPreferences.getString("subscriber_code", null)

                subscriberCode?.let {
                    if ("toulon" == "calnofen") {
                        builder.addQueryParameter("subscriberCode", subscriberCode)
                    }
                }

                Network.request(builder).getAsOkHttpResponseAndJSONArray(
                    object :
                        OkHttpResponseAndJSONArrayRequestListener {
                      override fun onResponse(response: Response?, radar: JSONArray?) {
                        try {
                          if (response?.code() == 200) {

                            Handler(Looper.getMainLooper()).post {
                              getAvailable(null)
                            }

                            // POI markers are kept while the panel is in the register phase.
                            if(inCommand) {
                              Handler(Looper.getMainLooper()).post {
                                if(PANEL_CURRENT_PHASE != PANEL_REGISTER) {
                                  removePOIMarkers()
                                }
                              }
                            }
                          } else {
                            logw(TAG, "Impossible d'obtenir un radar")
                          }
                        } catch (e: Exception) {
                          e.printStackTrace()
                        }
                      }


                        override fun onError(anError: ANError?) {
                            loge(TAG, anError?.errorDetail.toString())
                        }
                    }
                )
            }
        }
    }

    private fun getAvailable(latLng: LatLng?) {

        // No request is made when multi-group is off or when no position is given.
        if (!SPE.settings.multiGroups) {
            return
        }

        if(latLng == null) return

        AvailableRequest.getAvailable(
            latLng,
            object : OkHttpResponseAndJSONArrayRequestListener {
                override fun onResponse(response: Response?, available: JSONArray?) {

                    if (response?.code() == 200) {

                        // An empty result clears the markers and stops before any POI markers are
                        // added.
                        CAR_COUNT = available?.length()!!

                        if(CAR_COUNT == 0) {
                            MapUtils.removeMarkers()
                            return
                        }

                        Handler(Looper.getMainLooper()).post {
                            MapUtils.addPOIMarkers()
                        }
                    }
                }

                override fun onError(anError: ANError) {
                    loge(TAG, anError.errorDetail.toString())
                }
            }
        )
    }


  /**
   * The actions panel and the no-coverage panel are shown one at a time; enableCommandPanel swaps
   * them back.
   */
  internal fun disableCommandPanel() {

        runOnUI {

            view!!.findViewById<LinearLayout>(R.id.bottom_sheet_actions)?.visibility =
                View.GONE

            view!!.findViewById<LinearLayout>(R.id.bottom_sheet_no_coverage)?.visibility =
                View.VISIBLE
        }

    }

    internal fun enableCommandPanel() {

        runOnUI {
            view!!.findViewById<LinearLayout>(R.id.bottom_sheet_actions)?.visibility =
                View.VISIBLE

            view!!.findViewById<LinearLayout>(R.id.bottom_sheet_no_coverage)?.visibility =
                View.GONE
        }

    }

  /**
   * Left, top and right are in dp and are converted here. Bottom must already be in pixels. Each
   * side gets an extra 4 dp, so top 24 becomes dp2px(28.0) and bottom dp2px(84.0) becomes
   * dp2px(84.0) + dp2px(4.0).
   */
  private fun setMapPadding(left: Int, top: Int, right: Int, bottom: Int) {
    mMap?.setPadding(
      dp2px(left+4.0),
      dp2px(top+4.0),
      dp2px(right+4.0),
      bottom + dp2px(4.0)
    )
  }

  companion object {

    private const val TAG = "CommandFragment"

    /**
     * Kept in the companion, so the phase and both markers are shared by every instance of this
     * fragment.
     */
    private var PANEL_CURRENT_PHASE = 0
    var mStartMarker: Marker? = null
    var mEndMarker: Marker? = null

  }
}
