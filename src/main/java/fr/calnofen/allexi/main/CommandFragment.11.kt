package fr.calnofen.allexi.main

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.android.gms.maps.model.Marker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textview.MaterialTextView
import com.google.gson.Gson
import com.welremex.tessa.demo.R
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import fr.calnofen.allexi.components.Searchbar
import fr.calnofen.allexi.components.TripPreCheck
import fr.calnofen.allexi.main.dialog.DuplicateTripDialog
import fr.calnofen.allexi.main.dialog.ToastErrorDialog
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.model.Spe
import fr.calnofen.allexi.model.TripList
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.utils.TimeUtils
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver, OnMapsSdkInitializedCallback {

    private var mSearchbar: Searchbar? = null
    private var mLibelle: TextView? = null

    /** Etat actuelle de la commande */
    private var mOrderingState = 0

    /** Booleen assurant si la commande en cours est une modification ou une nouvelle
     */
    private var mIsAnUpdate = false

    var selectedPaymentMethod: Int? = null

    /**
     * These values live in the companion object, so they are shared by every instance of the
     * fragment and kept when it is recreated.
     */
    companion object {
        private var PANEL_CURRENT_PHASE = 0

        /** Date de réservation */
        private var mDate: TextView? = null
        private var mDateTime: Long = 0

        var mStartMarker: Marker? = null
        var mEndMarker: Marker? = null
    }

    fun preSearchUi() {
        // The ordering state is saved to preferences under "app_state": 3 here, 6 during the
        // check, 0 after an error.
        mOrderingState = 3
        BaseActivity.mPreferences.edit().putInt("app_state", mOrderingState).apply()
        requireView().findViewById<LinearLayout?>(R.id.bottomsheet_taxi_head_green)?.visibility = View.INVISIBLE
        requireView().findViewById<RelativeLayout?>(R.id.bottomsheet_taxi_progress)?.visibility = View.VISIBLE
        mLibelle?.text = getString(R.string.getting_a_taxi)
        mLibelle?.visibility = View.VISIBLE
        hideOrderLayout(true)
    }

    private fun checkUi() {
        mOrderingState = 6
        BaseActivity.mPreferences.edit().putInt("app_state", mOrderingState).apply()
        requireView().findViewById<LinearLayout?>(R.id.bottomsheet_taxi_head_green)?.visibility = View.INVISIBLE
        requireView().findViewById<RelativeLayout?>(R.id.bottomsheet_taxi_progress)?.visibility = View.VISIBLE
        mLibelle?.text = getString(R.string.trip_pre_check)
        mLibelle?.visibility = View.VISIBLE
        hideOrderLayout(false)
        requireView().findViewById<LinearLayout?>(R.id.bottomsheet_taxi_cancel)?.visibility = View.GONE
        // During the check the panel is fixed at 98dp and cannot be dragged; errorHappend turns
        // touch back on.
        requireView().findViewById<SlidingUpPanelLayout?>(R.id.sliding_layout)?.panelHeight = (dp2px(98.0))
        requireView().findViewById<SlidingUpPanelLayout?>(R.id.sliding_layout)!!.isTouchEnabled = (false)
    }

    fun reinitUi() {
        requireView().findViewById<LinearLayout?>(R.id.bottomsheet_taxi_head_green)?.visibility = View.INVISIBLE
        requireView().findViewById<RelativeLayout?>(R.id.bottomsheet_taxi_progress)?.visibility = View.VISIBLE
    }

    /**
     *  Remplis les différentes Vue du layout de CommandFragment avec les informations de la
     *  réservation en question :
     *
     *  - Spécificité des passagers
     *  - L'Adresse de départ et sa position
     *  - L'Addresse de destination et sa position
     *  - Recentre la caméra sur la nouvelle course
     */
    fun loadInfosFromBooking(booking: TripList.Booking) {
        var spePassenger: Spe.Value? = null
        var idPassengerSpe: Int

        requireView().findViewById<LinearLayout?>(R.id.payment_recap)?.visibility = View.GONE
        requireView().findViewById<LinearLayout?>(R.id.layout_passengers_recap)?.visibility = View.GONE
        // Empty ids are skipped and non-numeric ids are logged and ignored. Each recognised id
        // overwrites the label, so the last one is shown.
        for (passengerSpe in booking.arraySpecificIds) {
            if (passengerSpe != "") {
                try {
                    idPassengerSpe = passengerSpe.toInt()
                    spePassenger = Utils.getPassengerSpeFromId(idPassengerSpe)
                    if (spePassenger != null) {
                        Utils.loge("CommandFragment", "spePassenger =  " + spePassenger.label)
                        requireView().findViewById<LinearLayout?>(R.id.layout_passengers_recap)?.visibility = View.VISIBLE
                        requireView().findViewById<MaterialTextView?>(R.id.text_passengers_recap)?.text =
                            spePassenger.label
                    }
                } catch (nfe: Exception) {
                    Utils.loge("CommandFragment", "Impossible de caster l'id de la spécificité en int")
                }
            }
        }


        //Création de l'adresse de la réservation
        var adr = ""
        if (booking.number != null) {
            adr = adr + booking.number
        }
        if (booking.street != null) {
            adr = adr + " " + booking.street
        }
        // Zipcode and city are added only if the text does not already contain them. For example,
        // "12", "rue X", "75001", "Paris" gives "12 rue X, 75001 Paris". A missing number leaves a
        // leading space.
        if (booking.zipcode != null && !adr.contains(booking.zipcode!!)) {
            adr = adr + ", " + booking.zipcode
        }
        if (booking.city != null && !adr.contains(booking.city!!)) {
            adr = adr + " " + booking.city
        }
        requireView().findViewById<TextView?>(R.id.depart_text)?.text = adr


        // Creation du point de départ si il existe
        if (booking.departureLatitude != null && booking.departureLongitude != null) {
            // Markers are placed only in panel phase 4; in other phases only the text fields are
            // filled.
            if (PANEL_CURRENT_PHASE == 4) {
                val start = PlaceModel()
                start.latitude = booking.departureLatitude
                start.longitude = booking.departureLongitude
                start.placeId = booking.departurePlaceId
                setStartMarker(start)
            }
        }


        // Création du point d'arrivé si il existe
        if (booking.destination != null) {
            requireView().findViewById<TextView?>(R.id.arrivee_text)?.text = booking.destination
            requireView().findViewById<TextView?>(R.id.arrivee_text)?.visibility = View.VISIBLE
            if (booking.destinationLatitude != null && booking.destinationLongitude != null) {
                if (PANEL_CURRENT_PHASE == 4) {
                    val end = PlaceModel()
                    end.latitude = booking.destinationLatitude
                    end.longitude = booking.destinationLongitude
                    end.placeId = booking.destinationPlaceId
                    setEndMarker(end, false)
                }
            }
        } else {
            requireView().findViewById<TextView?>(R.id.arrivee_text)?.setText(
                R.string.no_destination
            )
        }


        //Placer la camera au centre des marqueurs
        newCameraCenter()
    }

    /**
     * Stores the booking date used by tripMatching and the service-hours check. It refreshes the
     * price only once a destination marker exists.
     */
    fun changeResaDate(time: Long) {
        try {
            // Chargement de la date de départ
            mDate?.text = Utils.timeToStrDate(time)

            //Stockage de la date
            mDateTime = time

            updatePaiementEnCompte(time)

            //Refresh info prix
            if (mEndMarker != null) {
                showPrice(false, true)
            }
        } catch (pe: ParseException) {
            Utils.loge("CommandFragment", "Impossible de modifier la date de la réservation : " + pe.message)
        }
    }

    /**
     * Lance la requête des courses à partir de 1/2h avant la date de réservation.
     * Si une course est trouvée 1/2h avant ou après cette date, une dialog s'ouvre en
     * informant l'utilisateur qu'une course a déjà été réservée à cette date.
     * Le retour de la dialog est traité par duplicateResultLauncher.
     */
    private fun requestDuplicateTripsCheck() {

        //Permet de faire une recherche à partir de 30 minutes avant la prévue resa
        val builder = Network.Builder.get(URL.BOOKING_READ)
            .setTag(UrlTag.BOOKING_READ)
            .addHeaders("Authorization", "Basic " + Network.authStr)
            .addQueryParameter("startDate", Utils.timeToBookingReadFormat(TimeUtils.addTimeToDatetime(mDateTime, 12, -30)))
            .addQueryParameter("type", "new")

        Network.request(builder)
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    val trips = Gson().fromJson(response.toString(), TripList::class.java)

                    //Si des courses sont trouvé
                    if (trips.bookings != null) {
                        trips.bookings?.let {
                            Collections.sort(it, Collections.reverseOrder())
                            val duplicateResa = tripMatching(it)

                            //Trigger dialog si un doublon est trouvé
                            if (duplicateResa == null) {
                                checkTripAddress()
                            } else {
                                // The order flow stops here and resumes only through
                                // duplicateResultLauncher with the dialog's result.
                                val jsonTrip = Gson().toJson(duplicateResa)
                                val intent = Intent(context, DuplicateTripDialog::class.java)
                                intent.putExtra("duplicateTrip", jsonTrip)
                                duplicateResultLauncher.launch(intent)
                            }
                        }
                    }
                    //Continue tripCheck
                    else {
                        checkTripAddress()
                    }
                }

                // A failed duplicate lookup does not block the order; it continues to the address
                // check.
                override fun onError(anError: ANError) {
                    Utils.loge("CommandFragment", "Erreur requestTripsCheck : " + anError.message)

                    //Continue tripCheck
                    checkTripAddress()
                }
            })
    }

    /**
     * Permet de déterminer si il y a une course sur la période de résa
     *
     * @param journey           La liste des courses
     * @return                  La course trouvé si il y en a une
     */
    private fun tripMatching(journey: List<TripList.Booking>): TripList.Booking? {
        var checkedDateTime = mDateTime
        var duplicateResa: TripList.Booking? = null

        //Sans date de réservation, on prend l'heure actuelle
        if (checkedDateTime == 0L) {
            checkedDateTime = Utils.getCurrentTimestamp()
        }

        //Recissage de l'interval de recherche
        val minuteRange = 30
        Utils.logw("CommandFragment","minuteRange = $minuteRange")

        //Application de la période
        val dateCheckedStart = checkedDateTime - TimeUnit.MINUTES.toMillis(minuteRange.toLong())
        // The window is ±30 minutes around the checked time. For example, 10:00 gives 09:30 to
        // 10:30.
        val dateCheckedEnd = checkedDateTime + TimeUnit.MINUTES.toMillis(minuteRange.toLong())
        // The loop does not stop at the first hit, so the last matching trip in the sorted list is
        // the one returned.
        for (trip in journey) {
            val parsedDateReserved = trip.timestamp

            //Vérifie si une résa est trouvée dans la période
            if (parsedDateReserved != null) {
                val dateReserved = Utils.getFormattedDate(parsedDateReserved)
                if (Utils.isTimestampBetweenTwoTimestamp(dateCheckedStart, dateCheckedEnd, parsedDateReserved)) {
                    Utils.logw("CommandFragment","Une course à été trouvée le $dateReserved !!")
                    duplicateResa = trip
                }
            }
        }
        return duplicateResa
    }


    /**
     * Vérifie la commande avant de la lancer : destination si elle est obligatoire,
     * méthode de paiement, horaires de service renseignés dans les paramètres du compte
     * et point de départ. Lance ensuite [tripCheck].
     */
    private fun tripPreCheck() {

        //Si une destination est demander mais n'à pas été renseigné
        if (Variables.SPE.settings.destinationRequired &&
            mSearchbar != null && mSearchbar!!.isArriveeEmpty) {
            showErrorToast(getString(R.string.dest_empty_error))
            errorHappend()
            return
        }

        //Si aucune méthode de paiement n'a été sélectionner
        if (selectedPaymentMethod == null || selectedPaymentMethod == -1) {
            showErrorToast(getString(R.string.payment_method_error))
            errorHappend()
            return
        }
        var sdf = SimpleDateFormat("HH:mm", Locale.FRANCE)
        sdf.timeZone = Utils.getParisTimeZone()

        // On enregistre dans des variables l'heure de début et de fin de service
        // Format -> "01:30"
        val maxTimeForBooking = Variables.SPE.settings.heureservicefin
        val minTimeForBooking = Variables.SPE.settings.heureservicedebut
        // If either bound is "00:00" or missing, the service-hours check is skipped and any time
        // is accepted.
        if ("00:00" == minTimeForBooking || "00:00" == maxTimeForBooking || minTimeForBooking == null || maxTimeForBooking == null) {
            Utils.loge("CommandFragment", "Toutes les dates sont autorisées")
        } else {

            // Calandar avec l'heure de Paris en cours
            val cal: Calendar = Calendar.getInstance(Utils.getParisTimeZone())
            // A zero mDateTime means no booking date, so the current Paris time is checked
            // instead.
            if (mDateTime != 0L) {

                // On se place à la date de réservation
                cal.timeInMillis = mDateTime
            }
            val currentHour = cal[Calendar.HOUR_OF_DAY]
            val currentMinute = cal[Calendar.MINUTE]
            var minDate: Date? = null
            var maxDate: Date? = null
            var currentDate: Date? = null
            try {
                // Parse the date
                minDate = sdf.parse(minTimeForBooking)
                maxDate = sdf.parse(maxTimeForBooking)
                // Hour and minute are not zero-padded (for example 9:5), and SimpleDateFormat
                // still reads this as 09:05. All three values are parsed with the same pattern and
                // zone, so they compare as times on one common day.
                currentDate = sdf.parse("$currentHour:$currentMinute")
            } catch (pe: ParseException) {
                Utils.loge("CommandFragment", "Erreur lors de la conversion des dates de réservation autorisées")
            }
            //Vérifie que date actuel entre dans les horaires de service
            if (currentDate != null && maxDate != null && minDate != null) {
                // When the start is before the end the allowed window lies within one day;
                // otherwise it wraps past midnight. For example, 22:00 to 06:00 allows 23:15,
                // because 23:15 is not before 22:00, and rejects 12:00, which is both before 22:00
                // and after 06:00.
                if (minDate.before(maxDate)) {
                    if (currentDate.before(minDate) || currentDate.after(maxDate)) {
                        errorHappend()
                        val errorTimeTable = getString(
                            R.string.error_timetable,
                            minTimeForBooking, maxTimeForBooking
                        )
                        showErrorToast(errorTimeTable)
                        return
                    }
                } else {
                    if (currentDate.before(minDate) && currentDate.after(maxDate)) {
                        errorHappend()
                        val errorTimeTable = getString(
                            R.string.error_timetable,
                            minTimeForBooking, maxTimeForBooking
                        )
                        showErrorToast(errorTimeTable)
                        return
                    }
                }
            } else {
                Utils.loge("CommandFragment", "Erreur de conversion, les date sont null")
            }
        }

        //Si les points de départs ne sont pas déclaré
        if (mStartMarker == null) {
            errorHappend()
            showErrorToast(getString(R.string.error_try_later))
            return
        }

        /*
             Si une méthode de paiement est sélectionner et si c'est une CB pré-auto
             Ainsi que si le réglage n'est pas masqué on ouvre une popup d'information
             Sinon on lance tripCheck
            */
        if (!mIsAnUpdate && selectedPaymentMethod != null && selectedPaymentMethod == 94 &&
            BaseActivity.mPreferences.getBoolean("display_cb_pre_auto", true)
        ) {
            val dialog = MaterialAlertDialogBuilder(
                ContextThemeWrapper(
                    activity,
                    R.style.AlertDialogMaterialTheme
                )
            )
            dialog.setTitle(getString(R.string.title_info))
            dialog.setMessage(getString(R.string.desc_popup_cb_pre_auto))
            dialog.setPositiveButton(getString(R.string.yes_not_display_again)) { dialog, which ->
                BaseActivity.mPreferences.edit().putBoolean("display_cb_pre_auto", false).apply()
                tripCheck()
                dialog?.dismiss()
            }
            val alert: AlertDialog = dialog.create()
            alert.show()
        } else {
            tripCheck()
        }
    }

    /**
     * Appeler à la suite de [tripPreCheck].
     *
     * Lance une autre requête aider à traiter et préparer la course en cours
     */
    private fun tripCheck() {
        setCheckingUi()

        //Pas de recherche de doublon pour une modification
        if (!mIsAnUpdate) {
            requestDuplicateTripsCheck()
        } else {
            checkTripAddress()
        }
    }
    fun checkTripAddress() {
        // Vérification des adresses de départ et d'arrivée
        TripPreCheck(this, mSearchbar?.startPlace, mSearchbar?.endPlace)
    }

    internal fun showErrorToast(desc: String?) {
        // Returns without showing anything if the fragment is no longer attached to an activity.
        val activity = activity ?: return
        val dialog = ToastErrorDialog(desc, activity)
        dialog.show()
    }

    /**
     * Returns the screen to a fresh order: clears "current_trip", sets the state to 0 and the
     * panel phase to 1.
     */
    fun errorHappend() {

        //Réactive le panneau de commande
        goneProgressBar()
        showOrderLayout(null)
        requireView().findViewById<SlidingUpPanelLayout?>(R.id.sliding_layout)?.isTouchEnabled = (true)
        BaseActivity.mPreferences.edit().putString("current_trip", "").apply()
        mOrderingState = 0
        BaseActivity.mPreferences.edit().putInt("app_state", mOrderingState).apply()
        PANEL_CURRENT_PHASE = 1
    }

}
