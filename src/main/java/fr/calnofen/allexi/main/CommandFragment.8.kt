package fr.calnofen.allexi.main

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView
import com.google.gson.Gson
import com.welremex.tessa.demo.R
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import fr.calnofen.allexi.command.RadarMessage
import fr.calnofen.allexi.components.Searchbar
import fr.calnofen.allexi.components.Toolbar
import fr.calnofen.allexi.database.SqlDatabase
import fr.calnofen.allexi.model.Informations
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.model.Settings
import fr.calnofen.allexi.model.Spe
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.threads.CheckCommingTripsStateThread
import fr.calnofen.allexi.threads.RadarThread
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Utils.logd
import fr.calnofen.allexi.utils.Utils.loge
import fr.calnofen.allexi.utils.Utils.logw
import fr.calnofen.allexi.utils.Variables
import org.json.JSONArray
import org.json.JSONObject

class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver, OnMapsSdkInitializedCallback {

    internal var mDatabase: SqlDatabase? = null
    private var mHeaderPassengersText: TextView? = null
    private var mMap: GoogleMap? = null
    private var mSearchbar: Searchbar? = null
    private var mToolbar: Toolbar? = null
    internal var priceId: String? = null
    private var specifPassengers: Spe.Value? = null
    internal var mIsMapTouchEnabled = true

    private fun getSpecifics() {
        val request = Network.Builder
            .get(URL.SPECIFICS)
            .addQueryParameter("language", Utils.getLangageIso639())
            .setTag(UrlTag.SPECIFICS)

        Network.request(request).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                try {
                    // The status is read from the JSON body, not the HTTP code. Any other value
                    // leaves every Variables.SPE field untouched.
                    if (response.getInt("statusCode") == 200) {
                        Variables.SPE.deferredOption = response.optString("deferredOption")
                        var option = response.optString("defaultPaymentOption")
                        // optString returns an empty string for an absent key, so a missing or
                        // non-numeric option becomes null rather than 0.
                        Variables.SPE.defaultPaymentOption = option.toIntOrNull()
                        option = response.optString("defaultVehicleOption")
                        Variables.SPE.defaultVehicleOption = option.toIntOrNull()
                        Variables.SPE.messageEndBooking = response.optString("messageEndBooking")
                        val settingsJson = response.optJSONObject("settings")
                        if (settingsJson != null) {
                            val settings = Gson().fromJson(settingsJson.toString(), Settings::class.java)
                            loge("CommandFragment", "settings = $settings")
                            Variables.SPE.settings = settings
                        } else loge("CommandFragment", "Aucun paramètre disponibles")
                        val informationsJson = response.optJSONObject("informations")
                        if (informationsJson != null) {
                            val informations = Gson().fromJson(informationsJson.toString(), Informations::class.java)
                            loge("CommandFragment", "informations = $informations")
                            Variables.SPE.informations = informations
                        } else loge("CommandFragment", "Aucunes informations disponibles")
                        // getJSONObject throws if "list" or any of spe1..spe5 is missing. The
                        // catch below then skips the map assignments and UI updates, but the
                        // options, settings and informations above are already stored.
                        val list = response.getJSONObject("list")
                        // Paiement
                        val spe1 = Gson().fromJson(list.getJSONObject("spe1").toString(), Spe::class.java)
                        // Véhicule
                        val spe2 = Gson().fromJson(list.getJSONObject("spe2").toString(), Spe::class.java)
                        // Passager
                        val spe3 = Gson().fromJson(list.getJSONObject("spe3").toString(), Spe::class.java)
                        // Contraintes
                        val spe4 = Gson().fromJson(list.getJSONObject("spe4").toString(), Spe::class.java)
                        val spe5 = Gson().fromJson(list.getJSONObject("spe5").toString(), Spe::class.java)
                        logd("CommandFragment", "Spé 1 : $spe1")
                        logd("CommandFragment", "Spé 2 : $spe2")
                        logd("CommandFragment", "Spé 3 : $spe3")
                        logd("CommandFragment", "Spé 4 : $spe4")
                        logd("CommandFragment", "Spé 5 : $spe5")
                        // The maps must be assigned before the update calls below, because those
                        // calls read them. setDefaultPassengers, for example, takes
                        // PASSENGERS_MAP[0].
                        Variables.SPE.VEHICLE_MAP = spe2.values
                        Variables.SPE.PASSENGERS_MAP = spe3.values
                        Variables.SPE.PAYMENT_MAP = spe1.values
                        // Both payment fields receive spe1.values.
                        Variables.SPE.INITIAL_PAYMENT_MAP = spe1.values
                        Variables.SPE.CONTRAINT_MAP = spe4.values
                        updateVehicles()
                        setDefaultPassengers()
                        updatePayments()
                        addConstraints()
                        updateDestHint()
                    } else loge("CommandFragment", "Erreur Spécificités : Impossible de récupérer les spécificités")
                } catch (e: Exception) {
                    loge("CommandFragment", "Erreur Spécificités : ${e.message}")
                }
            }
            override fun onError(anError: ANError) {
                loge("CommandFragment", "ERREUR Spécificités : Impossible de récupérer les spécificités")
            }
        })
    }

    private fun getConfig() {
        val request = Network.Builder
            .get(URL.AKOSCB_CONFIG)
            .setTag(UrlTag.AKOSCB_CONFIG)
        Network.request(request).getAsJSONObject(ConfigRequestListener())
    }

    private fun setDefaultPassengers() {
        // The first passenger entry is the default. An empty list shows the "unavailable" text and
        // leaves specifPassengers as it was.
        if (Variables.SPE.PASSENGERS_MAP.isNotEmpty()) {
            specifPassengers = Variables.SPE.PASSENGERS_MAP[0]
            setPassengers(specifPassengers!!.label)
        } else setPassengers(getString(R.string.unavailable))
    }

    private fun reinitConstraints() {
        // Every constraint is unchecked first, so addConstraints rebuilds the list from a cleared
        // state.
        for (i in 0 until Variables.SPE.CONTRAINT_MAP.size) Variables.SPE.CONTRAINT_MAP[i].checked = false
        // The adapter and layout manager are detached before addConstraints runs again.
        requireView().findViewById<RecyclerView>(R.id.recycler_constraints)?.setAdapter(null)
        requireView().findViewById<RecyclerView>(R.id.recycler_constraints)?.setLayoutManager(null)
        addConstraints()
    }

    private fun reinitTripInterface() {
        reinitConstraints()
        selectVehicleType(null)
        setDefaultPassengers()
        // Clearing priceId drops any quote tied to the previous selection.
        priceId = null
        requireView().findViewById<AppCompatEditText>(R.id.comment).setText("")
    }

    private fun getFavorites() {
        logw("CommandFragment", "Récupération des favoris...")
        val request = Network.Builder
            .get(URL.FAVORITES)
            .setTag(UrlTag.FAVORITES)
            .addHeaders("Authorization", "Basic ${Network.getAuthStr()}")

        Network.request(request).getAsJSONArray(object : JSONArrayRequestListener {
            override fun onResponse(response: JSONArray) {
                try {
                    // A missing or mistyped field throws and ends the loop. Places added before
                    // the failing entry stay in the database.
                    for (i in 0 until response.length()) {
                        val placeModel = PlaceModel()
                        val place = response.getJSONObject(i)
                        placeModel.id = place.getInt("id")
                        placeModel.placeId = place.getString("placeId")
                        placeModel.givenName = place.getString("name")
                        placeModel.number = place.getString("number")
                        placeModel.street = place.getString("street")
                        placeModel.city = place.getString("city")
                        placeModel.zipCode = place.getString("zipcode")
                        placeModel.latitude = place.getDouble("latitude")
                        placeModel.longitude = place.getDouble("longitude")
                        // When mDatabase is null the fetched places are discarded.
                        mDatabase?.addPlace(placeModel)
                    }
                    loge("CommandFragment", "Favorites size : ${mDatabase?.allPlaces?.size}")
                } catch (e: Exception) {
                    loge("CommandFragment", "ERREUR GET FAVORIS : Impossible de récupérer la liste des favoris")
                }
            }

            override fun onError(anError: ANError) {
                loge("CommandFragment", "ERREUR GET FAVORIS : Impossible de récupérer la liste des favoris")
            }
        })
    }

    /**
     * This matches on the displayed label and returns the first equal entry, or null when none
     * matches or str is null.
     */
    private fun getSpePassengersFromText(str: String?): Spe.Value? {
        for (value in Variables.SPE.PASSENGERS_MAP)
            if (value.label == str) return value
        return null
    }

    private fun getSpeVehicleFromId(_id: Int): Spe.Value? {
        for (value in Variables.SPE.VEHICLE_MAP)
            // Entries without an id are skipped, never matched.
            if (value.id != null)
                if (value.id == _id) return value
        return null
    }

    private fun setPassengers(t: String?) {
        requireView().findViewById<MaterialTextView>(R.id.text_passengers)?.text = t
        // The header text is derived from the same label shown in text_passengers.
        mHeaderPassengersText?.text = Utils.getHeaderPassengerText(t)
    }

    fun launch() {
        if (Variables.IS_LOGGED_IN) {
            getRegId()
            getSpecifics()
            getConfig()
            // A null mDatabase also leads to getFavorites, whose results are then not stored.
            val allPlaces = mDatabase?.allPlaces
            if (!allPlaces.isNullOrEmpty() && allPlaces.size != 0)
                logd("CommandFragment", "La BDD locale contient des favoris, pas de récupération")
            else getFavorites()
            // A non-empty "last_trip" preference means a finished trip still awaits its end
            // dialog.
            if ("" != BaseActivity.mPreferences.getString("last_trip", "")) Variables.BASE_ACTIVITY.showEndTripDialog()
            val intent = Intent()
            intent.action = "com.welremex.tessa.taxi_toulon.updateDrawer"
            Variables.BASE_ACTIVITY.sendBroadcast(intent)
            mSearchbar?.setVisible()
            val currentTrip = BaseActivity.mPreferences.getString("current_trip", "")
            // A stored trip is resumed. Otherwise the coming-trips check starts with an empty trip
            // id.
            if (currentTrip != null && currentTrip != "") followTrip(currentTrip, true)
            else runCheckCommingTripsState(false, "")
        } else {
            // Logged out: hide the booking interface and lock the map
            requireView().findViewById<AppCompatImageButton>(R.id.crosshair)?.visibility = View.GONE
            requireView().findViewById<AppCompatImageView>(R.id.crosshair_shadow)?.alpha = 0f
            // mMap stays null until the map is ready, so clear() may be skipped here.
            mMap?.clear()
            requireView().findViewById<MaterialCardView>(R.id.bottom_sheet)?.visibility = View.GONE
            requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.panelState = SlidingUpPanelLayout.PanelState.HIDDEN
            requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.setTouchEnabled(false)
            requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.setShadowHeight(0)
            // This flag is set only here in this class. Logging out therefore turns map touch off.
            mIsMapTouchEnabled = false
            mToolbar?.setHidden()
            mSearchbar?.setHidden()
            mSearchbar?.fastHide()
        }
    }

    private fun runCheckCommingTripsState(addCommand: Boolean?, s: String) {
        // This runs before the thread check, so calling with an empty string also clears any
        // stored current trip.
        BaseActivity.mPreferences.edit().putString("current_trip", s).apply()
        try {
            // One instance is kept on MainApplication. A live thread is reused, and a finished or
            // absent one is replaced by a new one, because a Thread object cannot be started
            // twice.
            if (MainApplication.instance?.checkCommingTripsStateThread != null
                && MainApplication.instance?.checkCommingTripsStateThread?.isAlive == true) {
                logw("CommandFragment", "CheckCommingTripsStateThread est déjà en cours d'exécution")
            } else {
                logw("CommandFragment", "Démarrage du thread CheckCommingTripsStateThread...")
                MainApplication.instance?.checkCommingTripsStateThread = CheckCommingTripsStateThread()
                MainApplication.instance?.checkCommingTripsStateThread?.start()
            }
            // This applies to whichever thread is held now, reused or new. The !! throws if
            // MainApplication.instance is null, and the generic catch logs it.
            if (addCommand == true) MainApplication.instance?.checkCommingTripsStateThread!!.addCommand()
        } catch (e: IllegalStateException) {
            loge("CommandFragment", "Impossible de démarrer le thread CheckCommingTripsStateThread : CheckCommingTripsState est déjà en cours d'exécution")
        } catch (e: Exception) {
            loge("CommandFragment", "Impossible de démarrer le thread CheckCommingTripsStateThread : ${e.message}")
        }
    }

    fun runRadarThread() {
        if (!Variables.IS_LOGGED_IN && "toulon" == "calnofen") {
            logw("CommandFragment", "France Taxi ne peut pas afficher les taxis si l'utilisateur n'est pas connecté")
            stopRadarThread()
            return
        }
        try {
            // A live radar thread is left running. Only a dead or absent one is replaced.
            if (MainApplication.instance?.radarThread != null
                && MainApplication.instance?.radarThread?.isAlive == true) return
            logw("CommandFragment", "Démarrage du thread radarThread...")
            MainApplication.instance?.radarThread = RadarThread()
            MainApplication.instance?.radarThread?.start()
        } catch (e: IllegalStateException) {
            loge("CommandFragment", "Impossible de démarrer le thread radarThread : radar est déjà en cours d'exécution")
        } catch (e: Exception) {
            loge("CommandFragment", "Impossible de démarrer le thread radarThread : ${e.message}")
        }
    }

    /**
     * Sends a radar request to the running radar thread, if any
     */
    fun requestRadarThread(inCommand: Boolean = false, placeModel: PlaceModel? = null) {
        try {
            // With no live radar thread the request is dropped without any log.
            if (MainApplication.instance?.radarThread != null
                && MainApplication.instance?.radarThread?.isAlive == true) {
                val message = RadarMessage()
                message.inCommand = inCommand
                message.placeModel = placeModel
                MainApplication.instance?.radarThread?.requestRadar(message)
            }
        } catch (e: Exception) {
            loge("CommandFragment", "requestRadarThread erreur : ${e.message}")
        }
    }
}
