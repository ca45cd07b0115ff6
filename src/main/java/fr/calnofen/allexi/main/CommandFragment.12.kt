package fr.calnofen.allexi.main

import android.content.Context
import android.content.Intent
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.androidnetworking.common.ANRequest
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.android.gms.maps.model.Marker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textview.MaterialTextView
import com.google.gson.Gson
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.database.SqlDatabase
import fr.calnofen.allexi.helper.AlertHelper
import fr.calnofen.allexi.model.Booking
import fr.calnofen.allexi.model.BookingRequest
import fr.calnofen.allexi.model.Card
import fr.calnofen.allexi.model.CurrentTripModel
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.model.Spe
import fr.calnofen.allexi.model.TripList
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.utils.CalendarModel
import fr.calnofen.allexi.utils.PlaceUtils
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import org.json.JSONException
import org.json.JSONObject

class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver, OnMapsSdkInitializedCallback {

    var mDatabase: SqlDatabase? = null

    var priceId: String? = null
    /**
     * A null payment method is treated as on-board payment.
     */
    var selectedPaymentMethod : Int? = null

    /*              Si l'utilisateur met à jour sa course    */
    private var mIsAnUpdate = false
    /**
     * mUpdateId is used only when mIsAnUpdate is true.
     */
    private var mUpdateId : String? = null

    private var specifPassengers: Spe.Value? = null
    private var specifVehicle: Spe.Value? = null

    companion object {
        /**
         * The panel phase starts at -1 until a phase is set. Companion fields are shared by all
         * instances of this fragment.
         */
        var PANEL_CURRENT_PHASE = -1

        var mStartMarker: Marker? = null
        var mEndMarker: Marker? = null

        /**
         * 0 means the trip is for now. Any other value is the scheduled departure in milliseconds.
         */
        var mDateTime: Long = 0 // Time of the future trip
        private var mCCSelected : Card ? = null

        private var mCalendarModel : CalendarModel? = null

        lateinit var instance: CommandFragment
    }

    // Builds the booking request from the form state, sends it and handles the server's answer
    fun resquestTrip(pickup: PlaceModel, destination: PlaceModel?) {

        if (mStartMarker == null) return

        val currentTripModel = CurrentTripModel()
        // -1 marks a scheduled trip and 0 an immediate one in the local record.
        if (mDateTime != 0L) currentTripModel.id = -1
        else currentTripModel.id = 0
        // 94 maps to the credit-card label and 1 to on-account. Any other value, including null,
        // falls back to on-board payment.
        currentTripModel.payment = when (selectedPaymentMethod) {
            94 -> getString(R.string.credit_card)
            1 -> getString(R.string.payment_on_account)
            else -> getString(R.string.payment_onboard)
        }
        // If a view is absent, toString() on the null text yields the literal "null".
        currentTripModel.price = requireView().findViewById<MaterialTextView>(R.id.price)?.text.toString()
        currentTripModel.passengers = requireView().findViewById<MaterialTextView>(R.id.text_passengers)?.text.toString()
        currentTripModel.fromStr = PlaceUtils.getFormatedAddress(pickup)
        // Without a marker position, the coordinates default to 0.0.
        currentTripModel.fromPos_lat = mStartMarker?.position?.latitude ?: 0.0
        currentTripModel.fromPos_lng = mStartMarker?.position?.longitude ?: 0.0
        if (destination != null) {
            currentTripModel.toStr = PlaceUtils.getFormatedAddress(destination)
            currentTripModel.toPos_lat = mEndMarker?.position?.latitude ?: 0.0
            currentTripModel.toPos_lng = mEndMarker?.position?.longitude ?: 0.0
        }
        val editText = requireView().findViewById<AppCompatEditText>(R.id.comment)
        currentTripModel.comment = editText?.text.toString()

        // The trip is stored locally before the request is sent. A successful answer then tags
        // this row with the server's booking id through updateTrip or updateBookingTrip.
        mDatabase?.addCurrentTrip(currentTripModel)

        var time: String? = null
        // A scheduled trip keeps its date and addresses for the calendar entry added after
        // success. An immediate trip fills the recap panel instead.
        if (mDateTime != 0L) {
            time = Utils.timeMillisToStrDate(mDateTime)
            mCalendarModel = CalendarModel(mDateTime, PlaceUtils.getFormatedAddress(pickup), PlaceUtils.getFormatedAddress(destination))
        } else {
            requireView().findViewById<MaterialTextView>(R.id.text_payment_recap)?.text = when (selectedPaymentMethod) {
                94 -> getString(R.string.credit_card)
                1 -> getString(R.string.payment_on_account)
                else -> getString(R.string.payment_onboard)
            }
            // The passenger recap row is shown only when a passenger count was entered.
            if (requireView().findViewById<MaterialTextView>(R.id.text_passengers)?.text.toString() != "") {
                requireView().findViewById<LinearLayout>(R.id.layout_passengers_recap)?.visibility =  View.VISIBLE
                requireView().findViewById<MaterialTextView>(R.id.text_passengers_recap)?.text = requireView().findViewById<MaterialTextView>(R.id.text_passengers)?.text.toString()
            } else requireView().findViewById<LinearLayout>(R.id.layout_passengers_recap)?.visibility =  View.GONE

            requireView().findViewById<TextView>(R.id.depart_text)?.text = PlaceUtils.getFormatedAddress(pickup)
            requireView().findViewById<TextView>(R.id.arrivee_text)?.text = if (destination != null) PlaceUtils.getFormatedAddress(destination) else getString(R.string.no_destination)

            when (selectedPaymentMethod) {
                94 -> requireView().findViewById<AppCompatImageView>(R.id.img_payment_recap)?.setImageResource(R.drawable.ic_credit_card_24dp)
                1 -> requireView().findViewById<AppCompatImageView>(R.id.img_payment_recap)?.setImageResource(R.drawable.ic_en_compte)
                else -> requireView().findViewById<AppCompatImageView>(R.id.img_payment_recap)?.setImageResource(R.drawable.ic_local_atm_black_24px)
            }
        }

        // Profile fields come from preferences and are empty strings when never saved.
        val bookingRequest = BookingRequest(
            BaseActivity.mPreferences.getString("firstname", ""),
            BaseActivity.mPreferences.getString("lastname", ""),
            BaseActivity.mPreferences.getString("country", ""),
            BaseActivity.mPreferences.getString("mobile", ""),
            BaseActivity.mPreferences.getString("email", ""),
            BookingRequest.Address(pickup.city,
                pickup.formatedStreet,
                pickup.formatedNumber,
                pickup.zipCode,
                pickup.latitude,
                pickup.longitude,
                true,
                "",
                pickup.placeId
            ),
            time
        )
        // Specificities go in this order: vehicle, passengers, every checked constraint, and
        // finally the payment code.
        specifVehicle?.let { bookingRequest.addSpecif(it.id) }
        specifPassengers?.let {  bookingRequest.addSpecif(it.id) }
        Variables.SPE.CONTRAINT_MAP.forEach {
            if (it.isChecked) {
                bookingRequest.addSpecif(it.id)
            }
        }

        // The request is always tagged as coming from the Android client.
        bookingRequest.booking_source = "android"


        if (destination != null) {
            bookingRequest.destination = PlaceUtils.getFormatedAddress(destination)
            bookingRequest.destinationLatitude = mEndMarker?.position?.latitude.toString()
            bookingRequest.destinationLongitude = mEndMarker?.position?.longitude.toString()
            // The destination place id is read from the end marker's tag.
            bookingRequest.destinationPlaceId = mEndMarker?.tag.toString()
        }

        // A card id is attached only for payment code 94. Every payment code, whatever its value,
        // is also sent as a specificity.
        selectedPaymentMethod?.let { payment ->
            if (payment == 94) {
                bookingRequest.card = mCCSelected?.id
            }
            bookingRequest.addSpecif(payment)
        }

        // The priceId is sent only when a quote was selected.
        priceId?.let { bookingRequest.priceId = it }

        bookingRequest.message = requireView().findViewById<AppCompatEditText>(R.id.comment)?.text.toString()

        // For an update, a non-numeric mUpdateId leaves the body id null. The PUT path below still
        // carries mUpdateId as given.
        if (mIsAnUpdate) bookingRequest.id = mUpdateId?.toIntOrNull()

        try {

            var request : ANRequest.PostRequestBuilder
            // An update replaces the existing booking with PUT on BOOKING/<mUpdateId>. A new
            // booking is created with POST on BOOKING.
            if (mIsAnUpdate) {
                request  =
                    Network.Builder.put(URL.BOOKING.getEndpoint() + "/" + mUpdateId)
                        .setTag(UrlTag.BOOKING)
                        .setContentType("application/json")
                        .addHeaders("Authorization", "Basic " + Network.authStr)
                        .addJSONObjectBody(bookingRequest.toJsonRequest())

            } else {
                request  =
                    Network.Builder.post(URL.BOOKING)
                        .setTag(UrlTag.BOOKING)
                        .setContentType("application/json")
                        .addHeaders("Authorization", "Basic " + Network.authStr)
                        .addJSONObjectBody(bookingRequest.toJsonRequest())
            }

            // The answer arrives asynchronously, so the fragment may be detached by the time the
            // listener runs.
            Network.request(request)
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        try {

                            // A numeric statusCode is turned into its string form so it can match
                            // the string cases below. A missing statusCode throws JSONException,
                            // which is handled by the catch after this block.
                            val statusCode = response["statusCode"].let { if (it is Int || it is Double) it.toString() else it } as String

                            when (statusCode) {

                                "200" -> {
                                    val booking = Gson().fromJson(response.getJSONObject("booking").toString(), Booking::class.java)

                                    Utils.loge("CommandFragment", "Course reçue : $booking")

                                    val bookingId = booking.id.toString()

                                    // A zero mDateTime means an immediate trip. That path tracks
                                    // the trip live and moves the panel to phase 3. A scheduled
                                    // trip is only added to the calendar and confirmed with a
                                    // dialog.
                                    if (mDateTime == 0L) {

                                        BaseActivity.mPreferences.edit().putString("current_trip", bookingId).apply()
                                        mDatabase?.updateTrip(bookingId)

                                        val bookingObj = TripList.Booking()
                                        if (booking.id != null) bookingObj.axygestId = booking.id.toString()
                                        AlertHelper.init(437649).start(MainApplication.instance!!.applicationContext, bookingObj, MainApplication.instance!!.applicationContext.getString(R.string.getting_a_taxi), true)
                                        setPanelPhase(3)

                                    } else {

                                        mDatabase?.updateBookingTrip(bookingId)

                                        // mCalendarModel is set in the scheduled branch of this
                                        // same call before the request is sent.
                                        Variables.BASE_ACTIVITY.addEnventIntoCalendar(mCalendarModel!!)

                                        // Resetting to 0 makes the next booking an immediate one
                                        // unless a new date is picked. This must stay after the
                                        // calendar event is built from mCalendarModel.
                                        mDateTime = 0L

                                        Utils.logw("CommandFragment", "resquestTrip() onResponse [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
                                        baseActivityCall2()

                                        // This return leaves onResponse entirely. When the
                                        // fragment is detached, the dialog, reinitTripInterface(),
                                        // the broadcast and goneProgressBar() are all skipped,
                                        // even though the booking was saved.
                                        val ctx = context ?: return

                                        val builder = MaterialAlertDialogBuilder(ContextThemeWrapper(ctx, R.style.AlertDialogMaterialTheme))
                                        // A missing inflater also returns early, with the same
                                        // skipped steps as a missing context.
                                        val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater? ?: return

                                        val view = inflater.inflate(R.layout.dialog_booking_created, null)
                                        val endMessage = view.findViewById<TextView>(R.id.order_end_message)
                                        val defMessage = getString(R.string.booking_saved_desc, getString(R.string.app_name))
                                        val message = Variables.SPE.messageEndBooking
                                        Utils.loge("BaseActivity", "message : $message")
                                        // A server-provided end message takes precedence over the
                                        // default text built from the app name.
                                        endMessage.text = if (message != null) message else defMessage

                                        builder.setView(view)
                                        val dialog = builder.create()
                                        dialog.show()
                                        // The dialog can only be closed through its own button.
                                        dialog.setCancelable(false)
                                        val button = view.findViewById<Button>(R.id.button_action)
                                        button.setOnClickListener { dialog.dismiss() }
                                    }

                                    // This runs after both the immediate and the scheduled success
                                    // paths.
                                    reinitTripInterface()

                                    // The broadcast asks listeners to refresh their trip lists. It
                                    // is sent through the companion instance, not through this
                                    // listener's fragment.
                                    Intent().apply {
                                        action = "com.welremex.tessa.taxi_toulon.updateCTrips"
                                        instance.activity?.sendBroadcast(this)
                                    }
                                }
                                "400.10", "400.11" -> {
                                    bookingErrorHappend()

                                    Utils.loge("CommandFragment", "ERREUR : Date/heure de départ invalide")
                                    showErrorToast(getString(R.string.error_departure_date))
                                }
                                "400.5" -> {
                                    bookingErrorHappend()

                                    Utils.loge("CommandFragment", "ERREUR : Numéro de téléphone incorrect")
                                    showErrorToast(getString(R.string.error_phone_number))
                                }
                                "400.6" -> {
                                    bookingErrorHappend()

                                    Utils.loge("CommandFragment", "ERREUR : Adresse de destination invalide")
                                    showErrorToast(getString(R.string.error_dest_address))
                                }
                                "400.2" -> {
                                    bookingErrorHappend()

                                    Utils.loge("CommandFragment", "ERREUR : Adresse de départ invalide")
                                    showErrorToast(getString(R.string.error_departure_address))
                                }
                                "400.1" -> {
                                    bookingErrorHappend()

                                    Utils.loge("CommandFragment", "ERREUR : Adresse e-mail incorrecte")
                                    showErrorToast(getString(R.string.error_email))
                                }
                                "400" -> {
                                    bookingErrorHappend()

                                    Utils.loge("CommandFragment", "ERREUR : Impossible de modifier la course")
                                    showErrorToast(getString(R.string.error_no_update))
                                }
                                "400.4" -> {
                                    bookingErrorHappend()

                                    Utils.loge("CommandFragment", "ERREUR : Veuillez entrer votre nom de famille")
                                    showErrorToast(getString(R.string.error_last_name))
                                }
                                "400.3" -> {
                                    bookingErrorHappend()

                                    Utils.loge("CommandFragment", "ERREUR : Veuillez entrer votre prénom")
                                    showErrorToast(getString(R.string.error_first_name))
                                }
                                "400.12" -> {
                                    bookingErrorHappend()

                                    // For this code, the server's statusMessage is shown to the
                                    // user as is.
                                    Utils.loge("CommandFragment", "Message du groupement")
                                    showErrorToast(response.optString("statusMessage"))
                                }
                                // ---------------- Affectation du groupement -----------------
                                "002001" -> {
                                    bookingErrorHappend()

                                    Utils.loge("CommandFragment", "ERREUR : Vous ne pouvez pas commander de course à cette adresse de départ")
                                    showErrorToast(getString(R.string.no_coverage, getString(R.string.app_name)))
                                }
                                "002004" -> {
                                    bookingErrorHappend()

                                    Utils.loge("CommandFragment", "ERREUR : Aucun groupement avec les spécificités sélectionnées")
                                    showErrorToast(getString(R.string.error_booking_no_specifs))
                                }
                                // ---------------- Pré-authorisation -----------------
                                "090002" -> {
                                    bookingErrorHappend()

                                    Utils.loge("CommandFragment", "ERREUR : Echec de la pré-authorisation")
                                    showErrorToast(getString(R.string.error_pre_authorization))
                                }
                                "001008" -> {
                                    bookingErrorHappend()

                                    Utils.loge("CommandFragment", "ERREUR : Secteur de départ introuvable")
                                    showErrorToast(getString(R.string.departure_sector_error))
                                }
                                "001009" -> {
                                    bookingErrorHappend()

                                    Utils.loge("CommandFragment", "ERREUR : La destination n'est pas dans une zone autorisée")
                                    showErrorToast(getString(R.string.destination_error))
                                }
                                "001010" -> {
                                    bookingErrorHappend()

                                    Utils.loge("CommandFragment", "ERREUR : La course ne relie pas des zones autorisées")
                                    showErrorToast(getString(R.string.areas_error))
                                }
                                "400.9", "112000" -> {
                                    bookingErrorHappend()

                                    Utils.loge("CommandFragment", "ERREUR : Numéro de carte de crédit invalide")
                                    showErrorToast(getString(R.string.invalid_card_number))
                                }
                                "400.8" -> {
                                    bookingErrorHappend()

                                    Utils.loge("CommandFragment", "ERREUR : Votre compte a été désactivé")
                                    showErrorToast(getString(R.string.error_desactivated_account))
                                }
                                "401" -> {
                                    Utils.loge("CommandFragment", "ERREUR inconnue")
                                    showErrorToast(getString(R.string.error))
                                    Variables.BASE_ACTIVITY.logout()
                                }
                                else -> {
                                    bookingErrorHappend()
                                    showErrorToast(getString(R.string.error_try_later))
                                }
                            }

                            // The progress bar is hidden here only when the status was handled
                            // without an exception.
                            goneProgressBar()


                        } catch (e: JSONException) {

                            bookingErrorHappend()
                            showErrorToast(getString(R.string.error_try_later))
                        }
                    }

                    // A transport or HTTP failure is reported as a generic retry-later error.
                    override fun onError(anError: ANError) {
                        bookingErrorHappend()
                        showErrorToast(getString(R.string.error_try_later))
                    }
                })



        } catch (e: JSONException) {
            bookingErrorHappend()

            Utils.loge("LoginActivity", "Erreur inscription : " + e.message)
            showErrorToast(getString(R.string.error_connectivity))
        }

    }

}
