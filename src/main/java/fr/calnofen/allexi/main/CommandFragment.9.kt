package fr.calnofen.allexi.main

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RelativeLayout
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.command.Command
import fr.calnofen.allexi.command.CommandType
import fr.calnofen.allexi.components.Searchbar
import fr.calnofen.allexi.main.search.SearchViewPager
import fr.calnofen.allexi.model.AkoscbUser
import fr.calnofen.allexi.network.AkosCbRequest
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import fr.calnofen.allexi.utils.putDouble
import org.json.JSONObject

class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver , OnMapsSdkInitializedCallback {
    companion object {
        private const val TAG = "CommandFragment"
        var IN_MAIN_APP = false
        var IS_SEARCHING_ADDRESS = false
        var PANEL_CURRENT_PHASE = WAIT_START

    }
    private var mMap: GoogleMap? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var mAddressText : String? = null
    private var mAddressEditText: EditText? = null
    private var isFromSearch = false
    private var searchViewPager : SearchViewPager? = null
    private var mSearchbar: Searchbar? = null

    fun stopCheckCommingTripsState(){
        // Queues a shutdown the same way as the radar thread. Nothing is sent if the application
        // or thread is absent.
        MainApplication.instance?.checkCommingTripsStateThread?.fromThreadCommands?.add(Command(CommandType.CtShutdown, null))
    }

    /**
     * Arret du threadRadar
     */
    fun stopRadarThread() {
        val radarThread = MainApplication.instance?.radarThread
        if (radarThread != null) {
            // A thread that has already ended gets no command, so nothing piles up in a dead
            // queue.
            val isRadarAlive = MainApplication.instance?.radarThread?.isAlive == true
            if (isRadarAlive) {
                Utils.logw(TAG, "Arrêt du thread radarThread...")
                // Shutdown is a command queued to the thread, not an interrupt. The thread stops
                // once it reads the command.
                radarThread.fromThreadCommands.add(Command(CommandType.CtShutdown, null))
            } else Utils.loge(TAG, "radarThread est déjà arrêté")
        } else Utils.loge(TAG, "Impossible d'arrêter le thread radarThread, il n'existe pas")
    }

    /**
     * Récupère l'utilisateur Akoscb, l'enregistre et active le paiement CB in-app
     */
    fun getAkoscbUser() {
        AkosCbRequest.getAkoscbUser(requireActivity(), object : JSONObjectRequestListener {
            // Any exception while parsing or saving is logged and swallowed. The broadcast and
            // payment selection are then skipped.
            override fun onResponse(response: JSONObject) = try {
                val mAkoscbUser = Gson().fromJson(response.toString(), AkoscbUser::class.java)
                AkosCbRequest.saveAkoscbUser(mAkoscbUser)
                // In-app card payment is enabled only when blocked is exactly false. A null value
                // leaves it off.
                if (mAkoscbUser.blocked == false) {
                    AkosCbRequest.setAkosCBUser(true)
                }
                val intent = Intent()
                // Lets receivers of this action reload card data after the user has been saved.
                intent.action = "com.welremex.tessa.taxi_toulon.cards"
                activity?.sendBroadcast(intent)
                selectPaiementCbInApp(true, false)

            } catch (e: Exception) {
                Utils.loge(TAG, "Erreur Utilisateur AKOSCB : "+e.message)
            }

            override fun onError(anError: ANError) = Utils.loge(TAG, "ERREUR Utilisateur AKOSCB : Impossible de récupérer les informations de l'utilisateur Akoscb")

        })
    }


    override fun onDestroy() {
        super.onDestroy()
        Utils.logw(TAG, "onDestroy")
        // Background threads are told to stop when this fragment is destroyed, not when it is
        // paused.
        stopRadarThread()
        stopCheckCommingTripsState()
    }

    override fun onResume() {
        super.onResume()
        // réinitialise le drapeau d'activation de la localisation
        if (Variables.GONE_ACTIVATE_LOCATION) {
            Variables.GONE_ACTIVATE_LOCATION = false
        }
        // le fragment est au premier plan
        IN_MAIN_APP = true
        // si l'utilisateur est connecté
        if (Variables.IS_LOGGED_IN) {
            // Runs on every resume, so the user is fetched again each time the fragment returns to
            // the foreground.
            getAkoscbUser()
        }
    }

    override fun onPause() {
        super.onPause()
        IN_MAIN_APP = false
    }

    private fun animateCamera(){
        // Both fine and coarse permissions must be granted. Otherwise the method silently does
        // nothing.
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                if(location == null) return@addOnSuccessListener
                Utils.logw(TAG, "animateCamera")
                Variables.LOCATION = location
                isFromSearch = false
                // Saves the fix so a later start has a last known position to fall back on.
                BaseActivity.mPreferences.edit()
                    .putDouble(
                        Variables.MY_LOCATION.LAST_POS_LAT,
                        location.latitude
                    ).putDouble(
                        Variables.MY_LOCATION.LAST_POS_LNG,
                        location.longitude
                    ).apply()
                val position: CameraPosition =
                    CameraPosition.Builder().target(LatLng(location.latitude, location.longitude))
                        .zoom(14f).build()
                mMap?.animateCamera(CameraUpdateFactory.newCameraPosition(position))
                // The radar is only requested once a real position is known and stored in
                // Variables.LOCATION.
                requestRadarThread()
            }
        }
    }

    fun checkGPS(activity: Activity) {
        Utils.logw(TAG, "checkGPS")
        var gpsStatus = false
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        if (!gpsStatus) {
            val builder12 = LocationRequest.create()
            builder12.priority = 100
            // 30 * 1000 = 30000 ms between updates. The fastest rate is 5000 ms.
            builder12.interval = (30 * 1000).toLong()
            builder12.fastestInterval = (5 * 1000).toLong()
            val builder = LocationSettingsRequest.Builder().addLocationRequest(builder12)
            // Shows the settings dialog without a "never" choice, so the user is asked each time.
            builder.setAlwaysShow(true)
            val client = LocationServices.getSettingsClient(activity)
            val task = client.checkLocationSettings(builder.build())
            // The camera only moves here once the settings check passes, or at once when GPS is
            // already on.
            task.addOnSuccessListener { response ->
                Utils.logw(TAG, "checkGPS : Les paramètres de localisation sont validés.")
                animateCamera()
            }
            // A failure with any other status code is dropped without a log.
            task.addOnFailureListener { exception -> when ((exception as ApiException).statusCode){
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                    Utils.loge(TAG, "Les paramètres de localisation ne sont pas validés. Tentative de mise à niveau des paramètres de localisation.")
                    try {
                        (exception as ResolvableApiException).startResolutionForResult(activity, 1000)
                        Utils.loge(TAG, "checkGPS : show dialog force GPS")
                    } catch (sendEx: IntentSender.SendIntentException) { Utils.loge("BaseActivity", "PendingIntent : impossible d'exécuter la demande.")}
                }
                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> Utils.loge(TAG, "Location settings are inadequate, and cannot be fixed here. Fix in Settings.")
            } }
        } else animateCamera()
    }

    private fun setAddressView(view: View) {
        mAddressEditText = view.findViewById(R.id.edit_text_address)
        mAddressEditText?.setOnKeyListener(View.OnKeyListener { _, keyCode, event ->
            if ((event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                val imm = Variables.BASE_ACTIVITY.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(
                    mAddressEditText!!.windowToken,
                    0
                )
                // Searches with mAddressText, the value last stored by the text watcher.
                if (mAddressEditText?.text != null && mAddressEditText!!.text.length > 0) searchViewPager?.searchText(mAddressText!!)
                return@OnKeyListener true
            }
            false
        })

        mAddressEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                mAddressText = s.toString()
                // Searching starts at three characters. Shorter text is only stored.
                if (mAddressText!!.length >= 3){
                    Utils.loge(TAG, "searchText onTextChanged")
                    searchViewPager?.searchText(mAddressText!!)
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // Puts the cursor after any existing text.
        mAddressEditText?.setSelection(mAddressEditText?.length() ?: 0)
    }

    /**
     * Affiche ou masque le panneau de recherche d'adresse
     * @param search true pour afficher le panneau de recherche, false pour le masquer
     * @param endSession true pour terminer la session de recherche (sessionToken remis à null)
     */
    fun setSearchAddress(search: Boolean, endSession: Boolean) {
        // Set before the views change, so other code sees the new state even while animations run.
        IS_SEARCHING_ADDRESS = search
        if (search) {
            // The pager is created once and reused. Only its first creation starts a search with
            // the current text.
            if (searchViewPager == null) {
                searchViewPager = SearchViewPager(this, requireView())
                Utils.loge(TAG, "searchText setSearchAddress")
                searchViewPager?.searchText(mAddressText!!)
            }
            val slideTopInAnimation = AnimationUtils.loadAnimation(
                Variables.BASE_ACTIVITY,
                R.anim.item_slide_top_to_bottom
            )
            view!!.findViewById<RelativeLayout>(R.id.address_container)?.visibility = View.VISIBLE
            view!!.findViewById<RelativeLayout>(R.id.address_container)
                ?.startAnimation(slideTopInAnimation)
            val slideBottomInAnimation = AnimationUtils.loadAnimation(
                Variables.BASE_ACTIVITY,
                R.anim.item_slide_bottom_to_top_100
            )
            slideBottomInAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                // Which panel changes depends on the phase at the end of the animation, not at its
                // start.
                override fun onAnimationEnd(animation: Animation) {
                    if (PANEL_CURRENT_PHASE == WAIT_START) {
                        requireView().findViewById<RelativeLayout>(R.id.panel_current_address).visibility = View.VISIBLE
                    } else if (PANEL_CURRENT_PHASE == WAIT_DEST) {
                        requireView().findViewById<RelativeLayout>(R.id.panel_error).visibility = View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.panel_main).visibility = View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.webPaydata_container).visibility = View.GONE
                    }
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            view!!.findViewById<RelativeLayout>(R.id.card_view)?.visibility = View.VISIBLE
            hideOrderLayout(true)
            view!!.findViewById<RelativeLayout>(R.id.card_view)
                ?.startAnimation(slideBottomInAnimation)
            view!!.findViewById<RelativeLayout>(R.id.address_container)?.requestFocus()
        } else {
            // fin de la session : le jeton de session est remis à null
            if (endSession) {
                Utils.loge(TAG, "Fin de la session, sessionToken mis à null")
                Utils.setSessionToken(null)
            }

            val imm = Variables.BASE_ACTIVITY.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(mAddressEditText?.windowToken, 0)
            val slideBottomOutAnimation = AnimationUtils.loadAnimation(
                Variables.BASE_ACTIVITY,
                R.anim.item_slide_top_to_out
            )
            slideBottomOutAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    // The container is hidden only when the slide-out ends, so it stays visible
                    // while it animates.
                    view!!.findViewById<RelativeLayout>(R.id.address_container)?.visibility =
                        View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {
                }

            })
            view!!.findViewById<RelativeLayout>(R.id.address_container)
                ?.startAnimation(slideBottomOutAnimation)

            val slideTopInAnimation = AnimationUtils.loadAnimation(
                Variables.BASE_ACTIVITY,
                R.anim.item_slide_top_to_bottom_100
            )
            slideTopInAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    view!!.findViewById<RelativeLayout>(R.id.card_view)?.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {
                }

            })
            view!!.findViewById<RelativeLayout>(R.id.card_view)
                ?.startAnimation(slideTopInAnimation)

            mSearchbar?.setVisible()
            // The order layout comes back only in phases 1 and 2.
            if ((PANEL_CURRENT_PHASE == 1) || (PANEL_CURRENT_PHASE == 2)) {
                showOrderLayout(null, true)
            }
        }
    }
}
