/*
 * Hosts the booking map screen: a map, a sliding bottom panel and the search bar, through which
 * the user picks a departure, destination, vehicle, passengers and payment, then books an
 * immediate trip or a reservation and follows the taxi. Selection state (panel phase, markers,
 * selected card, reservation date) sits in the companion object, so it outlives any one view.
 * onCreateView binds the views, onViewCreated wires the listeners and calls launch, which loads
 * specifics, config and favourites and resumes a stored trip. onMapReady configures the map and
 * starts the radar thread. setPanelPhase switches the panel between phases, and two background
 * threads feed radar answers and trip-state checks back into the fragment.
 */
package fr.calnofen.allexi.main

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.common.ANRequest
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.OkHttpResponseAndJSONArrayRequestListener
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.Task
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.adapter.EditableConstraintAdapter
import fr.calnofen.allexi.command.Command
import fr.calnofen.allexi.command.CommandType
import fr.calnofen.allexi.command.RadarMessage
import fr.calnofen.allexi.components.SearchPoi
import fr.calnofen.allexi.components.Searchbar
import fr.calnofen.allexi.components.SnackBar
import fr.calnofen.allexi.components.Toolbar
import fr.calnofen.allexi.components.TripPreCheck
import fr.calnofen.allexi.database.SqlDatabase
import fr.calnofen.allexi.helper.AlertHelper
import fr.calnofen.allexi.main.dialog.DuplicateTripDialog
import fr.calnofen.allexi.main.dialog.ToastErrorDialog
import fr.calnofen.allexi.main.search.SearchViewPager
import fr.calnofen.allexi.model.AddressModel
import fr.calnofen.allexi.model.AkoscbUser
import fr.calnofen.allexi.model.Booking
import fr.calnofen.allexi.model.BookingRequest
import fr.calnofen.allexi.model.Card
import fr.calnofen.allexi.model.CurrentTripModel
import fr.calnofen.allexi.model.EstimatePriceRequest
import fr.calnofen.allexi.model.Informations
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.model.Profile
import fr.calnofen.allexi.model.Settings
import fr.calnofen.allexi.model.Spe
import fr.calnofen.allexi.model.Taxi
import fr.calnofen.allexi.model.TaxiModel
import fr.calnofen.allexi.model.TripList
import fr.calnofen.allexi.network.AkosCbRequest
import fr.calnofen.allexi.network.AvailableRequest
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.TokenFcmRequest
import fr.calnofen.allexi.network.TokenRequest
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.threads.CheckCommingTripsStateThread
import fr.calnofen.allexi.threads.RadarThread
import fr.calnofen.allexi.utils.CalendarModel
import fr.calnofen.allexi.utils.CreditCardUtils
import fr.calnofen.allexi.utils.FetchAddressIntentService
import fr.calnofen.allexi.utils.GeocodingConstants
import fr.calnofen.allexi.utils.MapUtils
import fr.calnofen.allexi.utils.PlaceUtils
import fr.calnofen.allexi.utils.ThemeUtils
import fr.calnofen.allexi.utils.TimeUtils
import fr.calnofen.allexi.utils.TouchableMapFragment
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Utils.convertDpToPixel
import fr.calnofen.allexi.utils.Utils.getAddressFromPlace
import fr.calnofen.allexi.utils.Utils.logd
import fr.calnofen.allexi.utils.Utils.loge
import fr.calnofen.allexi.utils.Utils.logi
import fr.calnofen.allexi.utils.Utils.logw
import fr.calnofen.allexi.utils.Utils.sessionToken
import fr.calnofen.allexi.utils.Variables
import fr.calnofen.allexi.utils.Variables.BASE_ACTIVITY
import fr.calnofen.allexi.utils.Variables.FAB_POSITION_CLICKED
import fr.calnofen.allexi.utils.Variables.IS_LOGGED_IN
import fr.calnofen.allexi.utils.Variables.LOCATION
import fr.calnofen.allexi.utils.Variables.MY_LOCATION
import fr.calnofen.allexi.utils.Variables.SPE
import fr.calnofen.allexi.utils.Variables.TOKEN
import fr.calnofen.allexi.utils.convertDpToPx
import fr.calnofen.allexi.utils.getDouble
import fr.calnofen.allexi.utils.putDouble
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Map-based ordering screen. Most selection state lives in the companion object, so it is shared
 * by every instance and survives the fragment being recreated, for example after returning from
 * the search screen.
 *
 * Booking screen that hosts the map, the vehicle type rows and the payment rows. It is its own map
 * callback through getMapAsync and its own renderer callback through MapsInitializer.
 *
 * Command screen fragment. It keeps the selected payment method and shows it in the payment header
 * and the payment method rows.
 */
class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver,
    OnMapsSdkInitializedCallback {

    //---------------------------------------------------------------------------------------------

    companion object {
        private const val TAG = "CommandFragment"

        /**
         * Panel phases kept in PANEL_CURRENT_PHASE. setPanelPhase has branches only for ACTIONS,
         * COMMANDE/RESA and SEARCHING_TAXI/FOUND_TAXI. For ON_BOARD and PANEL_PHASE_CHECK it only
         * stores the value and locks the drawer. The values 0 to 6 overlap the ordering states in
         * mOrderingState, and reinitUIAfterError passes one straight to setPanelPhase.
         */
        const val PANEL_PHASE_ACTIONS = 0
        const val PANEL_PHASE_COMMANDE = 1
        const val PANEL_PHASE_RESA = 2
        const val PANEL_PHASE_SEARCHING_TAXI = 3
        const val PANEL_PHASE_FOUND_TAXI = 4
        const val ON_BOARD = 5
        const val PANEL_PHASE_CHECK = 6


        /**
         * Lives in the companion, so a recreated fragment starts from the phase the previous view
         * left. onCreateView may overwrite it when returning from an address search, and
         * errorHappend sets it directly without running setPanelPhase.
         */
        var PANEL_CURRENT_PHASE = PANEL_PHASE_ACTIONS

        /**
         * True between onResume and onPause of any instance, since every instance writes the same
         * companion field.
         */
        var IN_MAIN_APP = false

        /**
         * Set by setSearchAddress when the search panel opens or closes. onCreateView clears it
         * and may choose a phase from it, then sets it back when a start marker already exists.
         */
        var IS_SEARCHING_ADDRESS = false

        /**
         * Chooses which search-bar field a search or progress indicator applies to.
         * closeAddressSearch uses it to decide between leaving the order phases and removing the
         * destination marker.
         */
        var IS_SEARCHING_FROM = false // False => To

        /**
         * Points to the most recently created view's fragment; it is reassigned in each
         * onCreateView and let go when that fragment is destroyed.
         */
        private var mFragment: CommandFragment? = null

        /**
         * Bound to the main looper, so runOnUI may be called from network callbacks and worker
         * threads.
         */
        private var UIHandler = Handler(Looper.getMainLooper())

        /**
         * Request code for the location-settings resolution dialog started in checkGPS. The result
         * goes to the activity, not to this fragment.
         */
        internal const val REQUEST_CHECK_SETTINGS = 1000

        /**
         * Card used for in-app card payment. selectPaiementCbInApp sets it during automatic
         * selection, changeHeaderPaymentInfos shows it, and resquestTrip sends its id as the
         * booking's card.
         */
        private var mCCSelected: Card? = null
        /**
         * Billing address chosen from the address popup. onCreateView only fills it with an empty
         * AddressModel when it is null, so a previous choice survives view recreation.
         */
        private var mAddressSelected: AddressModel? = null

        /**
         * These payment views are held in the companion, so each onCreateView repoints them at the
         * newest layout. Until then they still reference the views of the last inflated layout.
         */
        private var mPaymentMethodCC: View? = null
        private var mPaymentMethodCCText: TextView? = null
        private var mPaymentMethodText: TextView? = null

        private var mPaymentHeaderText: TextView? = null

        private var mPaymentAddress: View? = null
        private var mPaymentAddressText: TextView? = null

        /** Date de réservation */
        private var mDate: TextView? = null
        /**
         * Built in resquestTrip for a reservation only, and handed to the activity's calendar
         * insertion when the server accepts the booking.
         */
        private var mCalendarModel: CalendarModel? = null
        /**
         * Zero means an immediate order. Any other value is the reservation time in milliseconds,
         * which selects the reservation paths in resquestTrip, tripMatching, showPrice and
         * tripPreCheck. The COMMANDE phase and a successful reservation set it back to 0.
         */
        var mDateTime: Long = 0 // Time of the future trip

        /**
         * Markers survive view recreation. showPrice dereferences both with !!, which is why every
         * caller checks mEndMarker first. The start marker's tag holds the place id that is sent
         * with price estimates and bookings.
         */
        var mStartMarker: Marker? = null
        var mEndMarker: Marker? = null

        /**
         * Every call after the first returns the same fragment, until that fragment is destroyed.
         */
        val instance: CommandFragment
            get() {
                // The fragment built here has no view until it is added. Members that call
                // requireView fail on it until then.
                mFragment =
                    if (mFragment == null) CommandFragment() else mFragment
                return mFragment as CommandFragment
            }

        /**
         * Always posts, even from the main thread, so the runnable runs after the current message
         * finishes. resetPanel and clearTaxiAndResetPanel rely on this, which means their phase
         * change happens after the caller returns.
         */
        @JvmStatic
        fun runOnUI(runnable: Runnable) {
            UIHandler.post(runnable)
        }

        /**
         * Does nothing for a null card or one already marked preferred. Otherwise it POSTs to the
         * CARDS endpoint, then "/" and the card id, then the AKOSCB_PREFERRED suffix, with Basic
         * auth. The answer is handled by ChangeDefaultCardResponseListener, which receives
         * showToast.
         */
        private fun changeDefaultCard(card: Card?, showToast: Boolean = false) {
            if (card == null) return
            if (card.preferredCard == true) {
                return
            }
            val urlStr =
                URL.CARDS.getEndpoint() + "/" + card.id + URL.AKOSCB_PREFERRED.getEndpoint()
            val postRequest = Network.Builder
                .post(urlStr)
                .setTag(UrlTag.AKOSCB_CHANGE_DEFAULT_CARD)
                .addHeaders(
                    "Authorization",
                    "Basic " + Network.authStr
                )
            Network.request(postRequest).getAsOkHttpResponse(ChangeDefaultCardResponseListener(showToast))
        }

        /**
         * The vehicle type handlers share one pattern: the row checkmarks are redrawn on the given
         * fragment.
         */
        private fun onTypeBerlineClicked(fragment: CommandFragment, view: View) {
            // selectVehicleType toggles: passing the id already held in specifVehicle clears the
            // selection instead of keeping it.
            fragment.selectVehicleType(SPE.ID.VEHICLE.BERLINE)
        }

        private fun onTypeVanClicked(fragment: CommandFragment, view: View) {
            fragment.selectVehicleType(SPE.ID.VEHICLE.VAN)
        }

        private fun onTypeBreakClicked(fragment: CommandFragment, view: View) {
            fragment.selectVehicleType(SPE.ID.VEHICLE.BREAK)
        }

        private fun onTypeMonospaceClicked(fragment: CommandFragment, view: View) {
            fragment.selectVehicleType(SPE.ID.VEHICLE.MONOSPACE)
        }

        private fun onTypePmrClicked(fragment: CommandFragment, view: View) {
            fragment.selectVehicleType(SPE.ID.VEHICLE.PMR)
        }
            /**
             * The payment handlers share one pattern: the checkmarks are refreshed for the chosen
             * option.
             */
            private fun onPaymentEspecesClicked(fragment: CommandFragment, view: View) {
            fragment.checkSelectedPayment(SPE.ID.PAYMENT.ESPECES)
        }
        /**
         * Unlike the ...Selected handlers below, the click handlers never refresh the price
         * estimate after changing the payment.
         */
        private fun onPaymentAmexClicked(fragment: CommandFragment, view: View) {
            fragment.checkSelectedPayment(SPE.ID.PAYMENT.AMERICAN_EXPRESS)
        }

        /**
         * RESULT_OK from the duplicate-trip dialog continues the pre-check with the address check.
         * Any other result, including leaving the dialog with back, abandons the booking through
         * bookingErrorHappend.
         */
        private fun onDuplicateResult(owner: CommandFragment, result: ActivityResult) {
            if (result.resultCode == Activity.RESULT_OK)
                owner.checkTripAddress()
            else
                owner.bookingErrorHappend()
        }

        private fun onPaymentMethodCcClicked(fragment: CommandFragment, view: View) {
            fragment.checkSelectedPayment(SPE.ID.PAYMENT.CB_IN_APP)
        }

        private fun onPaymentMethodEnCompteClicked(fragment: CommandFragment, view: View) {
            fragment.checkSelectedPayment(SPE.ID.PAYMENT.EN_COMPTE)
        }

        private fun onPaymentMethodClicked(fragment: CommandFragment, view: View) {
        }

        private fun onPaymentCbOnBoardClicked(fragment: CommandFragment, view: View) {
            fragment.checkSelectedPayment(SPE.ID.PAYMENT.CB)
        }

        /**
         * Same as the click handlers above, but the view argument is nullable and not read.
         */
        private fun onBerlineSelected(fragment: CommandFragment, it: View?) {
            fragment.selectVehicleType(SPE.ID.VEHICLE.BERLINE)
        }

        private fun onBreakSelected(fragment: CommandFragment, it: View?) {
            fragment.selectVehicleType(SPE.ID.VEHICLE.BREAK)
        }

        private fun onMonospaceSelected(fragment: CommandFragment, it: View?) {
            fragment.selectVehicleType(SPE.ID.VEHICLE.MONOSPACE)
        }

        private fun onVanSelected(fragment: CommandFragment, it: View?) {
            fragment.selectVehicleType(SPE.ID.VEHICLE.VAN)
        }

        private fun onPmrSelected(fragment: CommandFragment, it: View?) {
            fragment.selectVehicleType(SPE.ID.VEHICLE.PMR)
        }

        /**
         * The estimate is refreshed only when a destination marker exists, because showPrice needs
         * both markers. showPrice also returns at once outside the order and reservation phases.
         */
        private fun onPaymentABordSelected(fragment: CommandFragment, it: View?) {
            fragment.checkSelectedPayment(SPE.ID.PAYMENT.A_BORD)
            if (mEndMarker != null) {
                fragment.showPrice()
            }
        }

        private fun onPaymentEspecesSelected(fragment: CommandFragment, it: View?) {
            fragment.checkSelectedPayment(SPE.ID.PAYMENT.ESPECES)
            if (mEndMarker != null) {
                fragment.showPrice()
            }
        }

        private fun onPaymentCbSelected(fragment: CommandFragment, it: View?) {
            fragment.checkSelectedPayment(SPE.ID.PAYMENT.CB)
            if (mEndMarker != null) {
                fragment.showPrice()
            }
        }

        private fun onPaymentAmexSelected(fragment: CommandFragment, it: View?) {
            fragment.checkSelectedPayment(SPE.ID.PAYMENT.AMERICAN_EXPRESS)
            if (mEndMarker != null) {
                fragment.showPrice()
            }
        }

        private fun onPaymentCbInAppSelected(fragment: CommandFragment, it: View?) {
            fragment.checkSelectedPayment(SPE.ID.PAYMENT.CB_IN_APP)
            if (mEndMarker != null) {
                fragment.showPrice()
            }
        }

        private fun onPaymentEnCompteSelected(fragment: CommandFragment, it: View?) {
            fragment.checkSelectedPayment(SPE.ID.PAYMENT.EN_COMPTE)
            if (mEndMarker != null) {
                fragment.showPrice()
            }
        }

        /**
         * Used as the toolbar back action during an immediate order. It only collapses the sliding
         * panel and leaves the phase unchanged.
         */
        private fun collapsePanelOnClick(fragment: CommandFragment, v: View) {
            val slidingUpPanelLayout = fragment.requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
            slidingUpPanelLayout.setPanelState(PanelState.COLLAPSED)
        }

        private fun onScheduleLaterClick(fragment: CommandFragment, v: View) {
            // The drawer icon turns into a back arrow even when no departure is known. The phase
            // change, title and back action below only happen when the search bar holds a
            // departure.
            fragment.animateDrawerIconToBackIcon(true)
            if (fragment.mSearchbar?.isDepartEmpty == false) {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Main")
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Reservation pour plus tard")
                if (fragment.mFirebaseAnalytics != null) fragment.mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                // Entering PANEL_PHASE_RESA sets mDateTime to now and opens the date dialog,
                // unless an existing booking is being edited.
                fragment.setPanelPhase(PANEL_PHASE_RESA)
                if (fragment.mToolbar != null) fragment.mToolbar!!.setTitle(fragment.getString(R.string.toolbar_action2))
                // Back in a reservation collapses the panel. It does not leave the reservation
                // phase.
                if (fragment.mToolbar != null) fragment.mToolbar!!.setBackOnClickListener { v2: View ->
                    val slidingUpPanelLayout = fragment.requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
                    slidingUpPanelLayout.setPanelState(PanelState.COLLAPSED)
                }
            }
        }
    }


    //---------------------------------------------------------------------------------------------

    private var mSlidingUpPanelAnchored = false
    /**
     * Set on expansion. The order panel recentres the camera on collapse only after it had been
     * expanded, and the taxi panel clears it when anchored.
     */
    private var mSlidingUpPanelWasExpanded = false
    /** Booleen assurant si la commande en cours est une modification ou une nouvelle
     */
    private var mIsAnUpdate = false
    /**
     * Server id of the booking being edited. setDataFromTripModel sets it only when mIsAnUpdate is
     * true. resquestTrip puts it in the PUT path and, parsed with toIntOrNull, in the request
     * body.
     */
    private var mUpdateId : String? = null

    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    private var mToolbar: Toolbar? = null

    //region panel ordering
    private var mFab: FloatingActionButton? = null
    private var mTextOrderButton: TextView? = null
    private var mTextOrderButtonDesc: TextView? = null
    private var mLibelle: TextView? = null
    private var mHeaderPassengersText: TextView? = null

    private var mPaymentHeaderImage: ImageView? = null

    /**
     * Each payment option is a row view plus image and text. updatePaymentUI tints the chosen one
     * with colorAccent and the others with the theme's normal control colour.
     */
    private var mPaymentMethod: View? = null
    private var mPaymentMethodImage: ImageView? = null
    private var mPaymentMethodCCImage: ImageView? = null
    private var mPaymentMethodEnCompte: View? = null
    private var mPaymentMethodEnCompteImage: ImageView? = null
    private var mPaymentMethodEnCompteText: TextView? = null

    private var mPaymentAddressImage: ImageView? = null
    private var mPaymentEspeces: View? = null
    private var mPaymentEspecesImage: ImageView? = null
    private var mPaymentEspecesText: TextView? = null

    private var mPaymentAmex: View? = null
    private var mPaymentAmexImage: ImageView? = null
    private var mPaymentAmexText: TextView? = null

    private var mPaymentCbOnBoard: View? = null
    private var mPaymentCbOnBoardImage: ImageView? = null
    private var mPaymentCbOnBoardText: TextView? = null

    private var mAddressEditText: EditText? = null

    /**
     * The ...View fields are the inner car_type view of each included row, whose background marks
     * the selection. The row fields themselves receive the clicks.
     */
    private var mTypeBerlineView: View? = null
    private var mTypeVanView: View? = null
    private var mTypeBreakView: View? = null
    private var mTypePmrView: View? = null
    private var mTypeMonospaceView: View? = null

    private var mTypeBerline: View? = null
    private var mTypeBerlineImage: ImageView? = null
    private var mTypeBerlineText: TextView? = null
    private var mTypeBerlineCheck: ImageView? = null

    private var mTypeVan: View? = null
    private var mTypeVanImage: ImageView? = null
    private var mTypeVanText: TextView? = null
    private var mTypeVanCheck: ImageView? = null

    private var mTypeBreak: View? = null
    private var mTypeBreakImage: ImageView? = null
    private var mTypeBreakText: TextView? = null
    private var mTypeBreakCheck: ImageView? = null

    private var mTypePmr: View? = null
    private var mTypePmrImage: ImageView? = null
    private var mTypePmrText: TextView? = null
    private var mTypePmrCheck: ImageView? = null

    private var mTypeMonospace: View? = null
    private var mTypeMonospaceImage: ImageView? = null
    private var mTypeMonospaceText: TextView? = null
    private var mTypeMonospaceCheck: ImageView? = null

    /**
     * The expanded search bar in the activity layout. newCameraCenter gives the map a larger top
     * padding while it is visible.
     */
    private var mDestinationView: View? = null

    //endregion

    //region panel payment

    var priceId: String? = null
    /**
     * Price id returned with an estimate, sent as bookingRequest.priceId when set.
     * reinitTripInterface clears it.
     */
    var selectedPaymentMethod : Int? = null

    /**
     * Text of the no-coverage panel, filled once in onCreateView with the app name inserted.
     */
    private var noCoverage: TextView? = null

    //endregion

    //---------------------------------------------------------------------------------------------

    private var placesClient: PlacesClient? = null

    /**
     * Radar taxis currently drawn on the map. putRadarMarkers reconciles it with each radar
     * answer, adding, moving and deleting markers.
     */
    private val mTaxis: ArrayList<Taxi> = ArrayList()

    /** Etat actuelle de la commande */
    private var mOrderingState = 0

    /**
     * Chosen vehicle and passenger specifics. resquestTrip adds their ids to the booking's
     * specific list, and a null value adds nothing.
     */
    private var specifVehicle: Spe.Value? = null
    private var specifPassengers: Spe.Value? = null

    /**
     * putRadarMarkers ignores radar answers while this is false. It is true in the actions phase
     * and false in the order phases and while a trip is pending.
     */
    private var mHaveToRequestRadar = true
    var lastCoverageState: Boolean = true
    /**
     * Cache of the last activatePaiementEnCompte result, read by defaultMethodPayment.
     */
    private var paymentInAccountActivated = false

    /**
     * Latest text of the address field, passed to searchViewPager on Enter and on each change of
     * three or more characters.
     */
    private var mAddressText: String? = null

    //---------------------------------------------------------------------------------------------

    private var mMap: GoogleMap? = null
    /**
     * Cleared when logged out and while a trip is pending, and set again by the actions phase.
     */
    var mIsMapTouchEnabled = true
    private var mapFragment: TouchableMapFragment? = null
    /**
     * The followed trip's taxi and its marker. updateTaxiPos creates it, newCameraCenter includes
     * it in the bounds, and clearTaxiAndResetPanel removes it.
     */
    var mTaxiMarker: Taxi? = null

    /**
     * Chooses between the green and accent reveal backgrounds and between libelle_found and
     * mLibelle in the title animations. Only the first taxiFound call after it is cleared runs
     * setFoundTaxi and the ripple.
     */
    private var mTaxiFound: Boolean = false
    /**
     * Created on the first opening of the address search and reused afterwards.
     */
    private var searchViewPager: SearchViewPager? = null
    /**
     * True after a departure came from a search, false after the camera moved to the GPS position.
     */
    var isFromSearch: Boolean = false

    //---------------------------------------------------------------------------------------------

    private var mSearchbar: Searchbar? = null

    /** A found departure fills the search bar, gets its marker past phase 0, the camera and the price. */
    private val listenerFrom = ListenerAddFromPos { placeModel: PlaceModel? ->
        if (placeModel == null) mSearchbar?.setStartPlace(null) else listenerFromHandler(placeModel)
    }
    /** A found destination fills the search bar, gets its marker and, past phase 0, the price. */
    private val listenerTo = ListenerAddFromPos { placeModel: PlaceModel? ->
        if (placeModel == null) mSearchbar?.setEndPlace(null) else listenerToHandler(placeModel)
    }
    /**
     * Set in onViewCreated. Favourites and the local current-trip record are stored through it.
     */
    var mDatabase: SqlDatabase? = null

    /** How many vehicle groups the last "available" answer listed around the map centre. */
    private var CAR_COUNT = 0

    /**
     * Initialised in onCreateView. animateCamera would throw if called earlier.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Receives reverse-geocoding results from FetchAddressIntentService, for crosshair moves and
     * marker drags alike.
     */
    private var mResultReceiver: AddressResultReceiver? = null

    /**
     * Registered in the field initializer, which is during construction and therefore before the
     * fragment is created, as registerForActivityResult requires. requestDuplicateTripsCheck
     * launches it and onDuplicateResult handles the result.
     */
    var duplicateResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onDuplicateResult(this, result)
        }

    /**
     * Slide listener for the order and reservation phases. Past 0.7 the toolbar and the expanded
     * options appear. Between 0.5 and 0.7 both bars hide. At 0.5 or below the search bar returns
     * and the options fold. For example, offset 0.6 leaves both bars hidden. Each branch first
     * checks visibility, so it acts only once, when a threshold is crossed.
     */
    private val mPanelListener: PanelSlideListener = object : PanelSlideListener {
        override fun onPanelSlide(panel: View, slideOffset: Float) {
            // The options arrow turns with the slide: 0 when collapsed, -180 degrees when fully
            // expanded.
            requireView().findViewById<ImageView>(R.id.sub_options_icon)?.rotation = -180 * slideOffset

            // Searchbar
            if (slideOffset > 0.7) {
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
            // Recentres only when the panel collapses after an expansion. In the order and
            // reservation phases it also scrolls the sheet back to the top and recentres once
            // more.
            if (mSlidingUpPanelWasExpanded) {
                mSlidingUpPanelWasExpanded = false
                newCameraCenter()
                when (PANEL_CURRENT_PHASE) {
                    PANEL_PHASE_RESA,
                    PANEL_PHASE_COMMANDE -> {
                        requireView().findViewById<ScrollView>(R.id.bottom_sheet_srcollview)?.scrollTo(0, 0)
                        newCameraCenter()
                    }
                }
            }
        }

        override fun onPanelExpanded(panel: View) {
            mSlidingUpPanelWasExpanded = true
        }

        // Expanded, the card fills the screen with square corners and no margins. Otherwise it
        // returns to a floating card with 8dp margins, radius 10 and elevation 8.
        override fun onPanelExpandedStateY(view: View, expanded: Boolean) {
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

    /**
     * Slide listener used while a trip is searched for or followed. Anchoring and collapsing
     * recentre the camera so the markers stay clear of the panel.
     */
    private val mPanelTaxiListener: PanelSlideListener = object : PanelSlideListener {
        override fun onPanelSlide(panel: View, slideOffset: Float) {}
        override fun onPanelCollapsed(panel: View) {
            if (mSlidingUpPanelAnchored) {
                mSlidingUpPanelAnchored = false
                newCameraCenter()
            }
        }

        override fun onPanelAnchored(panel: View) {
            mSlidingUpPanelAnchored = true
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
            val layoutParams = requireView().findViewById<MaterialCardView>(R.id.bottom_sheet_taxi)?.layoutParams as FrameLayout.LayoutParams?
            if (expanded) {
                // Expanding animates the margins from the current top margin down to 0, squares
                // the corners and removes elevation. It then reveals the green background once a
                // taxi is found, or the accent one while searching, and hides the toolbar title.
                valueAnimator = ValueAnimator.ofInt(layoutParams!!.topMargin, 0)
                requireView().findViewById<MaterialCardView>(R.id.bottom_sheet_taxi)?.radius = 0f
                requireView().findViewById<MaterialCardView>(R.id.bottom_sheet_taxi)?.cardElevation = 0f

                // Taxi found
                if (mTaxiFound) {
                    requireView().findViewById<FrameLayout>(R.id.bg_color_reveal_accent)?.visibility = View.INVISIBLE
                    Utils.revealView(requireView().findViewById(R.id.bg_color_reveal_green))
                } else {
                    Utils.revealView(requireView().findViewById(R.id.bg_color_reveal_accent))
                }

                this@CommandFragment.hideToolbarTitle()
            } else {
                // Collapsing animates the margins back to 8dp, restores radius 10dp and elevation
                // 8, unreveals the background and brings the title back.
                valueAnimator = ValueAnimator.ofInt(layoutParams!!.topMargin, Utils.convertDpToPixel(8, Variables.BASE_ACTIVITY).toInt())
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
            // Each frame writes the same value into all four margins, starting from the top
            // margin's current value.
            valueAnimator.addUpdateListener { animator: ValueAnimator ->
                val layoutParams = requireView().findViewById<MaterialCardView>(R.id.bottom_sheet_taxi)?.layoutParams as FrameLayout.LayoutParams?
                layoutParams!!.topMargin = animator.animatedValue as Int
                layoutParams.leftMargin = animator.animatedValue as Int
                layoutParams.rightMargin = animator.animatedValue as Int
                layoutParams.bottomMargin = animator.animatedValue as Int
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

    //region Fragment Created
    override fun onAttach(context: Context) {
        // The fragment registers itself as a lifecycle observer and becomes the companion's
        // current fragment from the moment it is attached. Missing geocoding support only produces
        // a toast and does not stop the screen.
        super.onAttach(context)
        lifecycle.addObserver(this)
        mFragment = this
        if (!Geocoder.isPresent()) {
            Toast.makeText(
                Variables.BASE_ACTIVITY,
                R.string.no_geocoder_available,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onDetach() {
        super.onDetach()
        lifecycle.removeObserver(this)
    }

    @SuppressLint("MissingInflatedId")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Set again here because instance and the static handlers act on whichever fragment
        // created the latest view.
        mFragment = this

        val view = inflater.inflate(R.layout.fragment_command, container, false)
        placesClient = BaseActivity.placesClient

        if (mAddressSelected == null)
            mAddressSelected = AddressModel()


        //ON CHERCHE UN TAXI
        //REDIRECTION
        if (IS_SEARCHING_ADDRESS) {
            // Returning from an address search: with no start marker yet, a destination search
            // (IS_SEARCHING_FROM false) opens PANEL_PHASE_COMMANDE and a departure search goes
            // back to PANEL_PHASE_ACTIONS. With a start marker, the phase is kept and the flag is
            // set back to true.
            IS_SEARCHING_ADDRESS = false
            if (mStartMarker == null) {

                PANEL_CURRENT_PHASE = if (!IS_SEARCHING_FROM) PANEL_PHASE_COMMANDE else PANEL_PHASE_ACTIONS

            } else IS_SEARCHING_ADDRESS = true
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        //Maps
        mapFragment =
            childFragmentManager.findFragmentById(R.id.map) as TouchableMapFragment?
        mapFragment?.onCreate(savedInstanceState)
        mapFragment?.onResume()
        try {
            // Asks for the latest renderer and reports the result to onMapsSdkInitialized. Any
            // failure is only printed, so view creation continues.
            MapsInitializer.initialize(
                requireActivity().applicationContext,
                MapsInitializer.Renderer.LATEST,
                this
            )
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        // onMapReady receives the map asynchronously, so every map use before that goes through
        // mMap?. or a null check.
        mapFragment?.getMapAsync(this)

        val handler = Handler()
        // The no-argument Handler uses the current thread's looper, here the main one, so
        // geocoding results arrive on the UI thread.
        mResultReceiver = AddressResultReceiver(handler)

        // The app_state preference holds mOrderingState: 0 idle, 3 searching for a taxi, 4 taxi
        // found, 5 passenger on board (trip state 9) and 6 pre-check. bottomSheetActions and
        // setPanelPhase branch on it.
        mOrderingState = BaseActivity.mPreferences.getInt("app_state", 0)

        //region Views
        setAddressView(view)

        mToolbar = Toolbar(this, view.findViewById(R.id.toolbar))
        mDate = view.findViewById(R.id.date)
        mLibelle = view.findViewById(R.id.libelle)

        mTextOrderButton = view.findViewById(R.id.text_commander_now)
        mTextOrderButtonDesc = view.findViewById(R.id.text_commander_now_desc)


        // The five vehicle rows are copies of one layout with the same inner ids, so each row's
        // parts are looked up inside it and given their own icon and label.
        mTypeBerline = view?.findViewById(R.id.car_type_berline)
        mTypeBerlineView = mTypeBerline?.findViewById(R.id.car_type)
        mTypeBerlineImage = mTypeBerline?.findViewById(R.id.car_type_img)
        mTypeBerlineText = mTypeBerline?.findViewById(R.id.car_type_txt)
        mTypeBerlineCheck = mTypeBerline?.findViewById(R.id.car_type_check)
        mTypeBerlineImage?.setImageResource(R.drawable.ic_type_berline)
        mTypeBerlineText?.setText(R.string.car_type_berline)
        mTypeBerline?.setOnClickListener { v -> onTypeBerlineClicked(this, v) }
        mTypeBreak = view?.findViewById(R.id.car_type_break)
        mTypeBreakView = mTypeBreak?.findViewById(R.id.car_type)
        mTypeBreakImage = mTypeBreak?.findViewById(R.id.car_type_img)
        mTypeBreakText = mTypeBreak?.findViewById(R.id.car_type_txt)
        mTypeBreakCheck = mTypeBreak?.findViewById(R.id.car_type_check)
        mTypeBreak?.setOnClickListener { v -> onTypeBreakClicked(this, v) }
        mTypeBreakImage?.setImageResource(R.drawable.ic_type_break)
        mTypeBreakText?.setText(R.string.car_type_break)
        mTypeMonospace = view?.findViewById(R.id.car_type_monospace)
        mTypeMonospaceView = mTypeMonospace?.findViewById(R.id.car_type)
        mTypeMonospaceImage = mTypeMonospace?.findViewById(R.id.car_type_img)
        mTypeMonospaceText = mTypeMonospace?.findViewById(R.id.car_type_txt)
        mTypeMonospaceCheck = mTypeMonospace?.findViewById(R.id.car_type_check)
        mTypeMonospace?.setOnClickListener { v -> onTypeMonospaceClicked(this, v) }
        mTypeMonospaceImage?.setImageResource(R.drawable.ic_type_mono)
        mTypeMonospaceText?.setText(R.string.car_type_mpv)
        mTypeVan = view?.findViewById(R.id.car_type_van)
        mTypeVanView = mTypeVan?.findViewById(R.id.car_type)
        mTypeVanImage = mTypeVan?.findViewById(R.id.car_type_img)
        mTypeVanText = mTypeVan?.findViewById(R.id.car_type_txt)
        mTypeVanCheck = mTypeVan?.findViewById(R.id.car_type_check)
        mTypeVan?.setOnClickListener { v -> onTypeVanClicked(this, v) }
        mTypeVanImage?.setImageResource(R.drawable.ic_type_van)
        mTypeVanText?.setText(R.string.car_type_van)
        mTypePmr = view?.findViewById(R.id.car_type_pmr)
        mTypePmrView = mTypePmr?.findViewById(R.id.car_type)
        mTypePmrImage = mTypePmr?.findViewById(R.id.car_type_img)
        mTypePmrText = mTypePmr?.findViewById(R.id.car_type_txt)
        mTypePmrCheck = mTypePmr?.findViewById(R.id.car_type_check)
        
        mTypePmr?.setOnClickListener { v -> onTypePmrClicked(this, v) }
        mTypePmrImage?.setImageResource(R.drawable.ic_type_pmr)
        mTypePmrText?.setText(R.string.car_type_pmr)
        // Payment rows follow the same pattern. Their clicks go to checkSelectedPayment, which
        // shows a toast for an option that is not offered.
        mPaymentMethod = view?.findViewById(R.id.payment_method)
       
        mPaymentMethod?.setOnClickListener { v -> onPaymentMethodClicked(this, v) }
        mPaymentMethodImage = view?.findViewById(R.id.payment_method_image)
        mPaymentMethodText = view?.findViewById(R.id.payment_method_text)
        mPaymentEspeces = view?.findViewById(R.id.payment_especes)
       
        mPaymentEspeces?.setOnClickListener { v -> onPaymentEspecesClicked(this, v) }
        mPaymentEspecesImage = view?.findViewById(R.id.payment_especes_image)
        mPaymentEspecesText = view?.findViewById(R.id.payment_especes_text)
        mPaymentCbOnBoard = view?.findViewById(R.id.payment_cb_onboard)

        mPaymentCbOnBoard?.setOnClickListener { v -> onPaymentCbOnBoardClicked(this, v) }
        mPaymentCbOnBoardImage = view?.findViewById(R.id.payment_cb_onboard_image)
        mPaymentCbOnBoardText = view?.findViewById(R.id.payment_cb_onboard_text)
        mPaymentAmex = view?.findViewById(R.id.payment_amex)

        mPaymentAmex?.setOnClickListener { v -> onPaymentAmexClicked(this, v) }
        mPaymentAmexImage = view?.findViewById(R.id.payment_amex_image)
        mPaymentAmexText = view?.findViewById(R.id.payment_amex_text)
        mPaymentMethodCC = view?.findViewById(R.id.payment_method_cc)

        mPaymentMethodCC?.setOnClickListener { v -> onPaymentMethodCcClicked(this, v) }
        mPaymentMethodCCImage = view?.findViewById(R.id.payment_method_cc_image)
        mPaymentMethodCCText = view?.findViewById(R.id.payment_method_cc_text)
        mPaymentMethodEnCompte = view?.findViewById(R.id.payment_method_en_compte)

        mPaymentMethodEnCompte?.setOnClickListener { v -> onPaymentMethodEnCompteClicked(this, v) }
        mPaymentMethodEnCompteImage = view?.findViewById(R.id.payment_method_en_compte_image)
        mPaymentMethodEnCompteText = view?.findViewById(R.id.payment_method_en_compte_text)
        mPaymentAddress = view?.findViewById(R.id.payment_addresses)
        mPaymentAddressText = view?.findViewById(R.id.payment_addresses_text)
        mPaymentAddressImage = view?.findViewById(R.id.payment_addresses_image)
        mPaymentHeaderText = view?.findViewById(R.id.header_payment_text)
        mPaymentHeaderImage = view?.findViewById(R.id.header_payment_image)
        mHeaderPassengersText = view?.findViewById(R.id.header_passengers_text)
        mFab = view.findViewById(R.id.fab)
        // Starts the FAB's appearing animation: it is reset to transparent and zero scale, then
        // animated in.
        this.mFab?.let {
            setFabVisible(it, true)
        }

        // The search bar, its two address fields and their progress bars belong to the activity
        // layout, not to this fragment's view.
        mDestinationView = Variables.BASE_ACTIVITY.findViewById(R.id.search_bar_expanded)
        val searchBar: View = Variables.BASE_ACTIVITY.findViewById(R.id.search_bar)
        mSearchbar = Searchbar(this, searchBar)
        val depart: View = Variables.BASE_ACTIVITY.findViewById(R.id.depart)
        val arrivee: View =
            Variables.BASE_ACTIVITY.findViewById(R.id.arrivee)
        mSearchbar?.setAdresses(depart as TextView, arrivee as TextView)
        mSearchbar?.setProgresses(
            Variables.BASE_ACTIVITY.findViewById<View>(R.id.progress_start) as ProgressBar,
            Variables.BASE_ACTIVITY.findViewById<View>(R.id.progress_end) as ProgressBar
        )
        noCoverage = view.findViewById(R.id.text_no_coverage)
        noCoverage?.text = getString(R.string.no_coverage, getString(R.string.app_name))
        //endregion
        return view
    }

    /**
     * Each return to the foreground refetches the card user when logged in, which refreshes the
     * in-app card row without changing the chosen payment.
     */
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
            getAkoscbUser()
        }
    }

    override fun onPause() {

        super.onPause()

        IN_MAIN_APP = false
    }

    /**
     * Both threads are asked to shut down through their command queues, without waiting for them.
     * mFragment is cleared only if it still points here, so a newer instance's reference survives.
     */
    override fun onDestroy() {
        super.onDestroy()
        Utils.logw(TAG, "onDestroy")
        stopRadarThread()
        stopCheckCommingTripsState()
        if (mFragment === this) mFragment = null
    }

    /**
     * Called by MapsInitializer with the renderer it actually chose. Only logged.
     */
    override fun onMapsSdkInitialized(renderer: MapsInitializer.Renderer) {
        when (renderer) {
            MapsInitializer.Renderer.LATEST -> Log.d(TAG, "The latest version of the renderer is used.")
            MapsInitializer.Renderer.LEGACY -> Log.d(TAG, "The legacy version of the renderer is used.")
        }
    }
    //endregion

    //region methods

    // Handlers

    private fun listenerFromHandler(placeModel: PlaceModel) {
        // Indicates search query changed
        isFromSearch = true

        // In the order phases setStartPlace also starts the POI search and the availability
        // request. In the actions phase no marker is placed, since the crosshair stands for the
        // departure.
        setStartPlace(placeModel)
        if (PANEL_CURRENT_PHASE != PANEL_PHASE_ACTIONS) {
            setStartMarker(placeModel)
            if (mEndMarker != null) showPrice(true)
        }
        // In the actions phase this centres on the new place at default zoom. In other phases it
        // fits the markers.
        newCameraCenter(true, placeModel)
    }

    /**
     * The destination marker is draggable. Outside the order phases setEndMarker leaves it
     * transparent and no price is asked.
     */
    private fun listenerToHandler(placeModel: PlaceModel) {
        mSearchbar?.setEndPlace(placeModel)
        setEndMarker(placeModel, true)

        if (PANEL_CURRENT_PHASE != PANEL_PHASE_ACTIONS) showPrice(true)
        newCameraCenter(false)
    }

    /**
     * The server default wins when set. Otherwise account payment, if offered and active at the
     * last activatePaiementEnCompte check, then in-app card if offered, else PAYMENT_NULL.
     * updatePayments refreshes the activation cache just before this is read.
     */
    private fun defaultMethodPayment(): Int {
        return Variables.SPE.defaultPaymentOption ?: if (showPaiementEnCompte() && paymentInAccountActivated) {
            SPE.ID.PAYMENT.EN_COMPTE
        } else if (showPaiementCbInApp()) {
            SPE.ID.PAYMENT.CB_IN_APP
        } else Variables.PAYMENT_NULL
    }

    private fun defaultVehicleOption(): Int? {
        return Variables.SPE.defaultVehicleOption
    }

    /**
     * The method stored under paiement_method wins over the default. Each candidate is checked
     * again against what the current specifics offer, and an unavailable one silently falls back
     * to no payment.
     */
    private fun selectDefaultPayment() {
        val paiement_method_id = BaseActivity.mPreferences.getInt("paiement_method", defaultMethodPayment())
        Utils.logw("CommandFragment", "selectDefaultPayment $paiement_method_id")
        when (paiement_method_id) {
            // Account payment is checked against the current time, not the reservation date.
            SPE.ID.PAYMENT.EN_COMPTE -> if (showPaiementEnCompte() && activatePaiementEnCompte(Date().time)) selectPaiementEnCompte() else onNoPaymentClick()
            SPE.ID.PAYMENT.CB_IN_APP -> if (showPaiementCbInApp()) selectPaiementCbInApp(true) else onNoPaymentClick()
            SPE.ID.PAYMENT.CB -> if (showPaiementCbOnboard()) selectPaiementCbOnBoard() else onNoPaymentClick()
            SPE.ID.PAYMENT.AMERICAN_EXPRESS -> if (showPaiementAmex()) selectPaiementAmex() else onNoPaymentClick()
            SPE.ID.PAYMENT.ESPECES -> if (showPaiementEspeces()) selectPaiementEspeces() else onNoPaymentClick()
            SPE.ID.PAYMENT.A_BORD -> if (showPaiementABord()) selectPaiementABord() else onNoPaymentClick()
            Variables.PAYMENT_NULL -> onNoPaymentClick()
            else -> onNoPaymentClick()
        }
    }

    /**
     * User-driven selection: an unavailable option keeps the current choice and shows the
     * payment-blocked toast. In-app card is selected with auto false, so it may open the card menu
     * or the card screen. Ids not listed are ignored.
     */
    private fun checkSelectedPayment(selectedPayment: Int?) {
        Utils.logw("CommandFragment", "checkSelectedPayment : $selectedPayment")
        when (selectedPayment) {
            SPE.ID.PAYMENT.EN_COMPTE -> if (showPaiementEnCompte() && activatePaiementEnCompte(Date().time)) selectPaiementEnCompte() else Toast.makeText(activity, getString(R.string.error_payment_blocked), Toast.LENGTH_SHORT).show()
            SPE.ID.PAYMENT.CB_IN_APP -> if (showPaiementCbInApp()) selectPaiementCbInApp(false) else Toast.makeText(activity, getString(R.string.error_payment_blocked), Toast.LENGTH_SHORT).show()
            SPE.ID.PAYMENT.CB -> if (showPaiementCbOnboard()) selectPaiementCbOnBoard() else Toast.makeText(activity, getString(R.string.error_payment_blocked), Toast.LENGTH_SHORT).show()
            SPE.ID.PAYMENT.AMERICAN_EXPRESS -> if (showPaiementAmex()) selectPaiementAmex() else Toast.makeText(activity, getString(R.string.error_payment_blocked), Toast.LENGTH_SHORT).show()
            SPE.ID.PAYMENT.ESPECES -> if (showPaiementEspeces()) selectPaiementEspeces() else Toast.makeText(activity, getString(R.string.error_payment_blocked), Toast.LENGTH_SHORT).show()
            SPE.ID.PAYMENT.A_BORD -> if (showPaiementABord()) selectPaiementABord() else Toast.makeText(activity, getString(R.string.error_payment_blocked), Toast.LENGTH_SHORT).show()
            Variables.PAYMENT_NULL -> onNoPaymentClick()
        }
    }

    /**
     * True only when the service_code preference is non-empty and the stored profile has
     * deferredPayment equal to 1. For example, an empty service_code hides account payment
     * whatever the profile says.
     */
    private fun showPaiementEnCompte(): Boolean {
        val mCurrentProfileJson = BaseActivity.mPreferences.getString("profile", null)
        val profile = if (mCurrentProfileJson != null) Gson().fromJson(mCurrentProfileJson, Profile::class.java) else null
        return !(BaseActivity.mPreferences.getString("service_code", "")
                .equals("") || profile == null) && profile.deferredPayment != null && profile.deferredPayment == 1
    }

    /**
     * The next checks just ask whether the payment specifics loaded by getSpecifics list the
     * option. In-app card also needs prefs.akosCbEnabled.
     */
    private fun showPaiementABord(): Boolean {
        return Utils.getPaymentSpeFromId(SPE.ID.PAYMENT.A_BORD) != null
    }

    private fun showPaiementCbInApp(): Boolean {
        return Utils.getPaymentSpeFromId(SPE.ID.PAYMENT.CB_IN_APP) != null && prefs.akosCbEnabled
    }

    private fun showPaiementCbOnboard(): Boolean {
        return Utils.getPaymentSpeFromId(SPE.ID.PAYMENT.CB) != null
    }

    private fun showPaiementAmex(): Boolean {
        return Utils.getPaymentSpeFromId(SPE.ID.PAYMENT.AMERICAN_EXPRESS) != null
    }

    private fun showPaiementEspeces(): Boolean {
        return Utils.getPaymentSpeFromId(SPE.ID.PAYMENT.ESPECES) != null
    }

    /**
     * JSON of the card user saved under akoscb_user, or null when none is stored.
     */
    private fun akosCbUser(): String? {
        return BaseActivity.mPreferences.getString("akoscb_user", null)
    }

    /**
     * Without a stored profile the answer is false. On a day accepted by Utils.isAllowedDay the
     * answer is true, unless timetables has items, in which case at least one slot must contain
     * the time of day. The result is also cached in paymentInAccountActivated.
     */
    private fun activatePaiementEnCompte(current: Long): Boolean {
        val mCurrentProfileJson = BaseActivity.mPreferences.getString("profile", null)
        val profile = if (mCurrentProfileJson != null) Gson().fromJson(mCurrentProfileJson, Profile::class.java) else null
        if (profile == null) return false

        // On an allowed day, account payment is active unless timetables restrict it to given time slots
        var result = false
        if (Utils.isAllowedDay(profile.allowedDays, Utils.getDay(current))) {
            result = true
            profile.timetables?.let { timetables ->
                val items = timetables.items
                // For example, a single slot 08:00-12:00 at 14:00 gives false. An empty or null
                // item list keeps the day's true.
                if (!items.isNullOrEmpty()) {
                    result = false
                    for (tt in items) {
                        if (Utils.isTimeBetweenTwoTime(tt.start, tt.end, Utils.getFormattedTime(current))) {
                            result = true
                        }
                    }
                }
            }
        }

        Utils.loge("CommandFragment", "Paiement en facturation " + if(result) "activé" else "désactivé")
        paymentInAccountActivated = result
        return paymentInAccountActivated
    }

    /**
     * One flag per payment row. The in-app card and account rows turn grey whenever they are
     * disabled, whatever their flag says.
     */
    private fun updatePaymentUI(aBord: Boolean, especes: Boolean, cbOnBoard: Boolean, cbInApp: Boolean, enCompte: Boolean, amex: Boolean) {
        mPaymentMethodText?.run { setTextColor(ContextCompat.getColor(requireContext(), if (aBord) R.color.colorAccent else ThemeUtils.getColorControlNormal(requireContext()))) }
        mPaymentMethodImage?.run { setColorFilter(ContextCompat.getColor(requireContext(), if (aBord) R.color.colorAccent else ThemeUtils.getColorControlNormal(requireContext()))) }
        mPaymentEspecesText?.run { setTextColor(ContextCompat.getColor(requireContext(), if (especes) R.color.colorAccent else ThemeUtils.getColorControlNormal(requireContext()))) }
        mPaymentEspecesImage?.run { setColorFilter(ContextCompat.getColor(requireContext(), if (especes) R.color.colorAccent else ThemeUtils.getColorControlNormal(requireContext()))) }
        mPaymentCbOnBoardText?.run { setTextColor(ContextCompat.getColor(requireContext(), if (cbOnBoard) R.color.colorAccent else ThemeUtils.getColorControlNormal(requireContext()))) }
        mPaymentCbOnBoardImage?.run { setColorFilter(ContextCompat.getColor(requireContext(), if (cbOnBoard) R.color.colorAccent else ThemeUtils.getColorControlNormal(requireContext()))) }
        mPaymentAmexText?.run { setTextColor(ContextCompat.getColor(requireContext(), if (amex) R.color.colorAccent else ThemeUtils.getColorControlNormal(requireContext()))) }
        mPaymentAmexImage?.run { setColorFilter(ContextCompat.getColor(requireContext(), if (amex) R.color.colorAccent else ThemeUtils.getColorControlNormal(requireContext()))) }
        if (mPaymentMethodCC?.isEnabled == true) {
            mPaymentMethodCCImage?.setColorFilter(ContextCompat.getColor(requireContext(), if (cbInApp) R.color.colorAccent else ThemeUtils.getColorControlNormal(requireContext())))
            mPaymentMethodCCText?.setTextColor(ContextCompat.getColor(requireContext(), if (cbInApp) R.color.colorAccent else ThemeUtils.getColorControlNormal(requireContext())))
        } else {
            mPaymentMethodCCImage?.setColorFilter(ContextCompat.getColor(requireContext(), R.color.grey_450), PorterDuff.Mode.SRC_ATOP)
            mPaymentMethodCCText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey_450))
        }
        if (mPaymentMethodEnCompte?.isEnabled == true) {
            mPaymentMethodEnCompteText?.setTextColor(ContextCompat.getColor(requireContext(), if (enCompte) R.color.colorAccent else ThemeUtils.getColorControlNormal(requireContext())))
            mPaymentMethodEnCompteImage?.setColorFilter(ContextCompat.getColor(requireContext(), if (enCompte) R.color.colorAccent else ThemeUtils.getColorControlNormal(requireContext())))
        } else {
            mPaymentMethodEnCompteText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey_450))
            mPaymentMethodEnCompteImage?.setColorFilter(ContextCompat.getColor(requireContext(), R.color.grey_450))
        }
    }

    /**
     * Each select... method follows the same order: store the id under paiement_method, set
     * selectedPaymentMethod, tint the rows, then update the payment header.
     */
    private fun selectPaiementABord() {
        Utils.loge("CommandFragment", "selectPaiementABord()")
        val paiement_method_id = SPE.ID.PAYMENT.A_BORD
        BaseActivity.mPreferences.edit().putInt("paiement_method", paiement_method_id).apply()
        selectedPaymentMethod = paiement_method_id
        updatePaymentUI(
            aBord = true,
            especes = false,
            cbOnBoard = false,
            cbInApp = false,
            enCompte = false,
            amex = false
        )
        changeHeaderPaymentInfos(paiement_method_id)
    }

    private fun selectPaiementEspeces() {
        Utils.loge("CommandFragment", "selectPaiementEspeces()")
        val paiement_method_id = SPE.ID.PAYMENT.ESPECES
        BaseActivity.mPreferences.edit().putInt("paiement_method", paiement_method_id).apply()
        selectedPaymentMethod = paiement_method_id
        updatePaymentUI(
            aBord = false,
            especes = true,
            cbOnBoard = false,
            cbInApp = false,
            enCompte = false,
            amex = false
        )
        changeHeaderPaymentInfos(paiement_method_id)
    }

    private fun selectPaiementCbOnBoard() {
        Utils.loge("CommandFragment", "selectPaiementCbOnBoard()")
        val paiement_method_id = SPE.ID.PAYMENT.CB
        BaseActivity.mPreferences.edit().putInt("paiement_method", paiement_method_id).apply()
        selectedPaymentMethod = paiement_method_id
        updatePaymentUI(
            aBord = false,
            especes = false,
            cbOnBoard = true,
            cbInApp = false,
            enCompte = false,
            amex = false
        )
        changeHeaderPaymentInfos(paiement_method_id)
    }

    // Private methods ----------------------------------------------------------------------------------------------------------------------------
    private fun onNoPaymentClick() {
        // Enregistrement du moyen de paiement choisi
        BaseActivity.mPreferences.edit().putInt("paiement_method", Variables.PAYMENT_NULL).apply()
        // PAYMENT_NULL is stored like any other id, so it becomes the remembered choice for the
        // next selectDefaultPayment.
        selectedPaymentMethod = Variables.PAYMENT_NULL
        updatePaymentUI(false, false, false, false, false, false)
        // Mise à jour de l'en-tête de paiement
        changeHeaderPaymentInfos(Variables.PAYMENT_NULL)
    }

    private fun selectPaiementAmex() {
        Utils.loge(TAG, "selectPaiementAmex()")
        // Enregistrement du moyen de paiement choisi
        BaseActivity.mPreferences.edit().putInt("paiement_method", SPE.ID.PAYMENT.AMERICAN_EXPRESS).apply()
        selectedPaymentMethod = SPE.ID.PAYMENT.AMERICAN_EXPRESS
        updatePaymentUI(false, false, false, false, false, true)
        // Mise à jour de l'en-tête de paiement
        changeHeaderPaymentInfos(SPE.ID.PAYMENT.AMERICAN_EXPRESS)
    }

    private fun selectPaiementEnCompte() {
        Utils.loge(TAG, "selectPaiementEnCompte()")
        // Enregistrement du moyen de paiement choisi
        BaseActivity.mPreferences.edit().putInt("paiement_method", SPE.ID.PAYMENT.EN_COMPTE).apply()
        selectedPaymentMethod = SPE.ID.PAYMENT.EN_COMPTE
        updatePaymentUI(false, false, false, false, true, false)
        // Mise à jour de l'en-tête de paiement
        changeHeaderPaymentInfos(SPE.ID.PAYMENT.EN_COMPTE)
    }

    @SuppressLint("UseRequireInsteadOfGet")
    internal fun selectPaiementCbInApp(auto: Boolean, isSelected: Boolean = true) {
        Utils.loge(TAG, "selectPaiementCbInApp - auto = $auto")
        // Check if user has credit cards and show the selected one if available, otherwise show that no card is saved
        if (AkosCbRequest.isAkosCBUser()) {
            val mCbUser = akosCbUser()
            if (mCbUser != null) {
                try {
                    val mAkoscbUser = Gson().fromJson(mCbUser, AkoscbUser::class.java)
                    val visibleCards = mAkoscbUser.visiblesCards
                    Utils.loge(TAG, "selectPaiementCbInApp - visibles cards = $visibleCards")
                    // No visible cards: the row invites adding one, and only a user-driven
                    // selection opens the card screen.
                    if (visibleCards == null || visibleCards.isEmpty()) {
                        // No CB
                        Utils.loge(TAG, "selectPaiementCbInApp - Aucune CB ajoutée")
                        mPaymentMethodCCImage?.setImageResource(R.drawable.ic_add_credit_card_wrapped)
                        mPaymentMethodCCText?.text = if (mFragment != null) mFragment?.getString(R.string.no_credit_card_saved) else null
                        if (!auto) {
                            startActivity(Intent(context, CreditCardsActivity::class.java))
                        }
                    } else {
                        if (visibleCards.isNotEmpty()) {
                            Utils.logw(
                                TAG,
                                "selectPaiementCbInApp : ${if (visibleCards.size == 1) "Une carte de crédit a été trouvée" else "Plusieurs cartes de crédit ont étés trouvées"}"
                            )
                            mPaymentMethodCC?.isEnabled = true
                            // Check if auto selection
                            if (!auto) {
                                // Lists items
                                Utils.logw(TAG, "selectPaiementCbInApp : Ouverture du menu avec les CB")
                                val context = Variables.BASE_ACTIVITY
                                // The menu titles are "alias expiry", and the click handler finds
                                // the card by rebuilding that same string, so the last card with a
                                // matching title wins.
                                val menu = PopupMenu(context, mPaymentMethodCC!!)
                                for (card in visibleCards) {
                                    menu.menu.add(card.alias + " " + Utils.longToCbExpStrDate(card.expirationDate))
                                }
                                menu.setOnMenuItemClickListener label@{ searchItem: MenuItem ->
                                    var item: Card? = null
                                    for (card in visibleCards) {
                                        val numCb =
                                            card.alias + " " + Utils.longToCbExpStrDate(card.expirationDate)
                                        if (numCb.contentEquals(searchItem.title)) {
                                            item = card
                                        }
                                    }
                                    // A chosen card is only tinted and, when not already
                                    // preferred, sent to the server as the new default with a
                                    // toast. mCCSelected is not assigned here.
                                    if (item != null) {
                                        if (isSelected) {
                                            updatePaymentUI(false, false, false, true, false, false)
                                        }
                                        if (item.preferredCard != true) {
                                            changeDefaultCard(item, true)
                                        }
                                    }
                                    false
                                }
                                menu.show()
                            } else {
                                // Auto selection: the last preferred card, if any
                                var preferredCard: Card? = null
                                // The loop keeps the last card flagged preferred.
                                for (card in visibleCards) {
                                    if (card.preferredCard == true) {
                                        preferredCard = card
                                    }
                                }
                                if (preferredCard != mCCSelected) {
                                    mCCSelected = preferredCard
                                }
                                // If nothing is selected set the first
                                if (mCCSelected == null && visibleCards.size == 1) {
                                    mCCSelected = visibleCards[0]
                                }
                                // If no card match reset
                                if (!visibleCards.contains(mCCSelected)) {
                                    // For example, three cards with none preferred leave
                                    // mCCSelected null, and the row shows "no card selected". A
                                    // single card is always picked.
                                    mCCSelected = if (visibleCards.size == 1) visibleCards[0] else null
                                }
                                if (mCCSelected != null) {
                                    if (isSelected) {
                                        updatePaymentUI(false, false, false, true, false, false)
                                    }
                                    // A selected card that is not yet the server default is sent
                                    // as the default first. Otherwise its alias, expiry and last
                                    // digits are shown, with a masked placeholder when the digits
                                    // are missing.
                                    if (mCCSelected?.preferredCard != true) {
                                        changeDefaultCard(mCCSelected, true)
                                    } else {
                                        val mCarte =
                                            if (mCCSelected?.lastDigits == null) "XXXX XXXX XXXX XXXX" else mCCSelected?.lastDigits
                                        val mDate = Utils.longToCbExpStrDate(mCCSelected?.expirationDate)
                                        // Changement de l'icône de la carte
                                        if (mPaymentMethodCCImage != null) mPaymentMethodCCImage?.setImageResource(
                                            CreditCardUtils.getIconByType(mCCSelected?.type)
                                        )
                                        mPaymentMethodCCText?.text =
                                            String.format("%s %s\n%s", mCCSelected?.alias, mDate, mCarte)
                                    }
                                } else {
                                    Utils.logw(TAG, "selectPaiementCbInApp : aucune CB préférée")
                                    mPaymentMethodCCImage?.setImageResource(R.drawable.ic_credit_card_wrapped)
                                    mPaymentMethodCCText?.text =
                                        if (mFragment != null) mFragment?.getString(R.string.no_credit_card_selected) else null
                                }
                            }
                        }
                    }
                    // Only a real selection persists in-app card. The header is then refreshed
                    // only if in-app card is the current method.
                    if (isSelected) {
                        BaseActivity.mPreferences.edit().putInt("paiement_method", SPE.ID.PAYMENT.CB_IN_APP).apply()
                        this.selectedPaymentMethod = SPE.ID.PAYMENT.CB_IN_APP
                    }
                    if (selectedPaymentMethod != null && selectedPaymentMethod == SPE.ID.PAYMENT.CB_IN_APP) changeHeaderPaymentInfos(
                        SPE.ID.PAYMENT.CB_IN_APP
                    )
                } catch (e: Exception) {
                    // Any failure while reading the stored cards falls back to no payment, but
                    // only when this call was a selection.
                    Utils.loge(
                        TAG,
                        "Une erreur est survenue lors du traitement des cartes de crédit"
                    )
                    if (isSelected) {
                        onNoPaymentClick()
                    }
                }
            } else if (isSelected) {
                onNoPaymentClick()
            }
        } else {
            // No CB
            mPaymentMethodCCImage?.setImageResource(R.drawable.ic_add_card_24)
            mPaymentMethodCCText?.text =
                if (mFragment != null) mFragment?.getString(R.string.no_credit_card_saved) else null
            if (!auto) {
                startActivity(Intent(context, CreditCardsActivity::class.java))
            }
            if (isSelected) {
                onNoPaymentClick()
            }
        }
    }

    /**
     * Defaults to now. changeResaDate passes the reservation time so the row follows the chosen
     * date. The row stays visible but disabled outside allowed days and slots.
     */
    private fun updatePaiementEnCompte(date: Long = Date().time) {
        if (showPaiementEnCompte()) {
            mPaymentMethodEnCompte?.visibility = View.VISIBLE
            // Activer si le paiement en compte est activé
            mPaymentMethodEnCompte?.isEnabled = activatePaiementEnCompte(date)
        } else {
            mPaymentMethodEnCompte?.visibility = View.GONE
        }
    }

    /**
     * Shows the chosen method in the collapsed payment header. For in-app card it reads the stored
     * user again and shows the selected card, "no card selected" or "no card saved". Ids not
     * listed leave the header unchanged.
     */
    private fun changeHeaderPaymentInfos(selectedPaymentMethod: Int) {
        Utils.logw(TAG, "changeHeaderPaymentInfos() : selectedPaymentMethod = $selectedPaymentMethod")
        when (selectedPaymentMethod) {
            SPE.ID.PAYMENT.A_BORD -> {
                mPaymentHeaderText?.setText(R.string.payment_onboard)
                mPaymentHeaderImage?.setImageResource(R.drawable.ic_local_atm_wrapped)
            }
            SPE.ID.PAYMENT.ESPECES -> {
                mPaymentHeaderText?.setText(R.string.payment_especes)
                mPaymentHeaderImage?.setImageResource(R.drawable.ic_local_atm_wrapped)
            }
            SPE.ID.PAYMENT.CB -> {
                mPaymentHeaderText?.setText(R.string.payment_cb_onboard)
                mPaymentHeaderImage?.setImageResource(R.drawable.ic_credit_card_wrapped)
            }
            SPE.ID.PAYMENT.EN_COMPTE -> {
                mPaymentHeaderText?.setText(R.string.payment_on_account)
                mPaymentHeaderImage?.setImageResource(R.drawable.ic_en_compte)
            }
            Variables.PAYMENT_NULL -> {
                mPaymentHeaderText?.setText(R.string.select_payment)
                mPaymentHeaderImage?.setImageResource(R.drawable.ic_error)
            }
            SPE.ID.PAYMENT.AMERICAN_EXPRESS -> {
                mPaymentHeaderText?.setText(R.string.payment_amex)
                mPaymentHeaderImage?.setImageResource(R.drawable.ic_credit_card_wrapped)
            }
            SPE.ID.PAYMENT.CB_IN_APP -> {
                mPaymentHeaderImage?.setImageResource(R.drawable.ic_credit_card_wrapped)
                mPaymentHeaderText?.setText(R.string.no_credit_card_selected)
                val mCbUser = akosCbUser()
                if (mCbUser != null) {
                    try {
                        val mAkoscbUser = Gson().fromJson(mCbUser, AkoscbUser::class.java)
                        val visibleCards = mAkoscbUser.visiblesCards
                        if (visibleCards != null && visibleCards.isNotEmpty()) {
                            if (mCCSelected != null) {
                                mPaymentHeaderText?.text = String.format(
                                    "%s %s\n%s",
                                    mCCSelected!!.alias,
                                    Utils.longToCbExpStrDate(mCCSelected!!.expirationDate),
                                    mCCSelected!!.lastDigits
                                )
                                mPaymentHeaderImage?.setImageResource(
                                    CreditCardUtils.getIconByType(
                                        mCCSelected?.type
                                    )
                                )
                            } else {
                                mPaymentHeaderText?.setText(R.string.no_credit_card_selected)
                            }
                        } else if (visibleCards == null || visibleCards.isEmpty()) {
                            mPaymentHeaderText?.setText(R.string.no_credit_card_saved)
                        }
                    } catch (e: Exception) {
                        Utils.loge(
                            TAG,
                            "changeHeaderPaymentInfo() : Une erreur est survenue lors du traitement des cartes de crédit"
                        )
                    }
                }
            }
        }
    }

    private fun selectVehicleType(vehicleType: Int?) {
        Utils.logd("CommandFragment", "selectVehicleType() : vehicleType = $vehicleType - specifVehicle = ${specifVehicle?.label}")
        // Every row is reset first, so at most one row is highlighted after the call.
        mTypeBerlineText?.setTextColor(ContextCompat.getColor(requireActivity(), ThemeUtils.getColorControlNormal(requireContext())))
        mTypeBerlineImage?.setColorFilter(ContextCompat.getColor(requireActivity(), ThemeUtils.getColorControlNormal(requireContext())))
        mTypeBerlineCheck?.visibility = View.GONE
        mTypeBerlineView?.setBackgroundResource(0)
        mTypeBreakText?.setTextColor(ContextCompat.getColor(requireActivity(), ThemeUtils.getColorControlNormal(requireContext())))
        mTypeBreakImage?.setColorFilter(ContextCompat.getColor(requireActivity(), ThemeUtils.getColorControlNormal(requireContext())))
        mTypeBreakCheck?.visibility = View.GONE
        mTypeBreakView?.setBackgroundResource(0)
        mTypeMonospaceText?.setTextColor(ContextCompat.getColor(requireActivity(), ThemeUtils.getColorControlNormal(requireContext())))
        mTypeMonospaceImage?.setColorFilter(ContextCompat.getColor(requireActivity(), ThemeUtils.getColorControlNormal(requireContext())))
        mTypeMonospaceCheck?.visibility = View.GONE
        mTypeMonospaceView?.setBackgroundResource(0)
        mTypeVanText?.setTextColor(ContextCompat.getColor(requireActivity(), ThemeUtils.getColorControlNormal(requireContext())))
        mTypeVanImage?.setColorFilter(ContextCompat.getColor(requireActivity(), ThemeUtils.getColorControlNormal(requireContext())))
        mTypeVanCheck?.visibility = View.GONE
        mTypeVanView?.setBackgroundResource(0)
        mTypePmrText?.setTextColor(ContextCompat.getColor(requireActivity(), ThemeUtils.getColorControlNormal(requireContext())))
        mTypePmrImage?.setColorFilter(ContextCompat.getColor(requireActivity(), ThemeUtils.getColorControlNormal(requireContext())))
        mTypePmrCheck?.visibility = View.GONE
        mTypePmrView?.setBackgroundResource(0)

        // Selecting the already selected vehicle type clears the selection
        if (vehicleType != null && specifVehicle == getSpeVehicleFromId(vehicleType)) {
            // Also reached when the id is missing from VEHICLE_MAP while nothing is selected: both
            // sides are null. Before specifics arrive, selecting BERLINE therefore highlights
            // nothing.
            specifVehicle = null
        } else {
            // A null or unknown id clears the selection and highlights no row.
            when (vehicleType) {
                SPE.ID.VEHICLE.BERLINE -> {
                    mTypeBerlineText?.setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorAccent))
                    mTypeBerlineImage?.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.colorAccent))
                    mTypeBerlineCheck?.visibility = View.VISIBLE
                    mTypeBerlineView?.setBackgroundResource(R.drawable.background_option_button)
                    specifVehicle = getSpeVehicleFromId(SPE.ID.VEHICLE.BERLINE)
                }
                SPE.ID.VEHICLE.BREAK -> {
                    mTypeBreakText?.setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorAccent))
                    mTypeBreakImage?.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.colorAccent))
                    mTypeBreakCheck?.visibility = View.VISIBLE
                    mTypeBreakView?.setBackgroundResource(R.drawable.background_option_button)
                    specifVehicle = getSpeVehicleFromId(SPE.ID.VEHICLE.BREAK)
                }
                SPE.ID.VEHICLE.MONOSPACE -> {
                    mTypeMonospaceText?.setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorAccent))
                    mTypeMonospaceImage?.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.colorAccent))
                    mTypeMonospaceCheck?.visibility = View.VISIBLE
                    mTypeMonospaceView?.setBackgroundResource(R.drawable.background_option_button)
                    specifVehicle = getSpeVehicleFromId(SPE.ID.VEHICLE.MONOSPACE)
                }
                SPE.ID.VEHICLE.VAN -> {
                    mTypeVanText?.setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorAccent))
                    mTypeVanImage?.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.colorAccent))
                    mTypeVanCheck?.visibility = View.VISIBLE
                    mTypeVanView?.setBackgroundResource(R.drawable.background_option_button)
                    specifVehicle = getSpeVehicleFromId(SPE.ID.VEHICLE.VAN)
                }
                SPE.ID.VEHICLE.PMR -> {
                    mTypePmrText?.setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorAccent))
                    mTypePmrImage?.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.colorAccent))
                    mTypePmrCheck?.visibility = View.VISIBLE
                    mTypePmrView?.setBackgroundResource(R.drawable.background_option_button)
                    specifVehicle = getSpeVehicleFromId(SPE.ID.VEHICLE.PMR)
                }
                else -> {
                    specifVehicle = null
                }
            }
        }
        Utils.logd("CommandFragment", "Nouveau vehicule sélectionné - specifVehicle = ${specifVehicle?.label}" )
    }

    /**
     * Called from onViewCreated, since it looks views up with requireView.
     */
    private fun initClickListeners() {
        // Floating Action Button
        requireView().findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { view ->
            if (Utils.hasLocationPermission(Variables.BASE_ACTIVITY)) {
                // With permission the GPS check runs and may move the camera. Without it, only
                // FAB_POSITION_CLICKED is raised, for code elsewhere to act on.
                checkGPS(Variables.BASE_ACTIVITY)
            } else {
                Variables.FAB_POSITION_CLICKED = true
            }
        }

        requireView().findViewById<AppCompatImageButton>(R.id.back_address).setOnClickListener { view ->
            closeAddressSearch()
        }

        requireView().findViewById<AppCompatImageButton>(R.id.clear_address).setOnClickListener {
            mAddressEditText?.setText("")
        }

        // The date dialog opens on the current reservation time, or on now when none was chosen.
        requireView().findViewById<RelativeLayout>(R.id.bottomsheet_head_resa).setOnClickListener { view ->
            val selection = if (mDateTime == 0L) Utils.currentTimestamp else mDateTime // sélectionne la date actuelle par défaut si aucune date n'était rentrée au préalable
            DateSelectDialog.newInstance(selection).show(Variables.BASE_ACTIVITY.supportFragmentManager, "DateSelectDialog")
        }

        requireView().findViewById<LinearLayout>(R.id.bottomsheet_taxi_end).setOnClickListener { view ->
            endTrip()
        }

        requireView().findViewById<LinearLayout>(R.id.passengers).setOnClickListener { view ->
            val popupMenu = PopupMenu(Variables.BASE_ACTIVITY, requireView().findViewById<MaterialTextView>(R.id.text_passengers)!!)
            // The menu lists PASSENGERS_MAP labels, and the click maps the title back to its Spe
            // value by label.
            for (i in 0 until Variables.SPE.PASSENGERS_MAP.size) {
                val passengers = Variables.SPE.PASSENGERS_MAP[i]
                popupMenu.menu.add(passengers.label)
            }
            // stores the chosen passenger count and shows it
            popupMenu.setOnMenuItemClickListener { item ->
                specifPassengers = getSpePassengersFromText(item.title.toString()) // Item of selected menu
                setPassengers(item.title.toString())
                false
            }
            popupMenu.show()
        }

        requireView().findViewById<LinearLayout>(R.id.sub_options_layout).setOnClickListener {
            // Any state other than expanded, such as anchored, expands the panel.
            if (requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
            } else {
                requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
            }
        }

        requireView().findViewById<LinearLayout>(R.id.order_layout).setOnClickListener {
            // The order button only acts in the immediate and reservation phases. Both start the
            // same pre-check chain.
            when(PANEL_CURRENT_PHASE) {
                PANEL_PHASE_COMMANDE -> tripPreCheck()
                PANEL_PHASE_RESA -> tripPreCheck()
            }
        }

        requireView().findViewById<LinearLayout>(R.id.bottomsheet_taxi_cancel).setOnClickListener { view ->
            onCancelTripClick(this, view)
        }

        requireView().findViewById<LinearLayout>(R.id.payment_addresses).setOnClickListener { view ->
            onAddressMenuClick(view)
        }
    }

    // Cancel trip click handler
    private fun onCancelTripClick(fragment: CommandFragment, view: View) {
        // Opens the cancel confirmation, built from a custom layout with its own buttons.
        val builder = MaterialAlertDialogBuilder(ContextThemeWrapper(Variables.BASE_ACTIVITY, R.style.AlertDialogMaterialTheme))

        val inflater = Variables.BASE_ACTIVITY.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        inflater?.let { layoutInflater ->
            val dialogView = layoutInflater.inflate(R.layout.dialog_cancel_trip, null)
            builder.setView(dialogView)
            val alertDialog = builder.create()
            alertDialog.show()

            val buttonCancel = dialogView.findViewById<Button>(R.id.button_cancel)
            val buttonAction = dialogView.findViewById<Button>(R.id.button_action)

            buttonCancel.setOnClickListener { view -> onDialogCancel(alertDialog, view) }
            buttonAction.setOnClickListener { view -> onDialogConfirm(fragment, alertDialog, view) }
        }
    }

    private fun onDialogCancel(alertDialog: AlertDialog, view: View?) {
        alertDialog.dismiss()
    }

    private fun onDialogConfirm(fragment: CommandFragment, alertDialog: AlertDialog, view: View?) {
        val booking_number = BaseActivity.mPreferences.getString("current_trip", "")
        // A stored current_trip is cancelled on the server. Without one, only the local state is
        // reset.
        if (booking_number != "") {
            // Log event
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Main")
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Annulation de la course $booking_number")
            fragment.mFirebaseAnalytics?.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)

            // The path is the BOOKING endpoint, then "/" and the booking number, then the
            // BOOKING_DELETE suffix. CancelTripResponseListener handles the response.
            val request = Network.Builder
                .get(URL.BOOKING.endpoint + "/$booking_number" + URL.BOOKING_DELETE.endpoint)
                .setTag(UrlTag.BOOKING_DELETE)
                .addHeaders("Authorization", "Basic " + Network.authStr)
            // The request is sent with GET, and CancelTripResponseListener receives this fragment
            // to act on the result.
            Network.request(request).getAsJSONObject(CancelTripResponseListener(fragment))
        } else {
            // With no server id the local current-trip row (id null) is deleted, the ordering
            // state goes back to 0, alerts are cancelled and the panel returns to the actions
            // phase.
            fragment.mDatabase?.deleteCurrentTrip(null)
            fragment.goneProgressBar()
            fragment.mOrderingState = 0
            BaseActivity.mPreferences.edit().putInt("app_state", fragment.mOrderingState).apply()

            AlertHelper.get().cancelAll()
            fragment.clearTaxiAndResetPanel()
        }

        // The dialog closes at once in both branches, before any server answer.
        alertDialog.dismiss()
    }

    private fun onAddressMenuClick(view: View) {
        // Each menu title joins company and city with no separator.
        if (Variables.ADDRESSES.size > 0) {
            // GET MENU
            val menu = PopupMenu(Variables.BASE_ACTIVITY, mPaymentAddressText!!)

            // FILL MENU
            for (i in Variables.ADDRESSES.indices) {
                menu.menu.add(Variables.ADDRESSES[i].company + Variables.ADDRESSES[i].city)
            }
            menu.setOnMenuItemClickListener { item -> onAddressMenuItemClick(item) }
            menu.show()
        }
    }

    /**
     * The title is matched back using the same joining. The first match is stored and becomes
     * mAddressSelected. No match stores "-1" and leaves mAddressSelected as it was. Returning
     * false leaves the event unconsumed.
     */
    private fun onAddressMenuItemClick(item: MenuItem): Boolean {
        mPaymentAddressText?.text = item.title

        for (address in Variables.ADDRESSES) {
            if ((address.company + address.city).contentEquals(item.title)) {
                BaseActivity.mPreferences.edit().putString("address", address.id).apply()
                mAddressSelected = address
                return false
            }
        }

        BaseActivity.mPreferences.edit().putString("address", "-1").apply()
        return false
    }

    /**
     * Used when the panel is expanded: the collapsed payment header is hidden because the full
     * payment rows are on screen.
     */
    private fun showSubOptions() {
        val view: MaterialTextView? = requireView().findViewById(R.id.sub_options)
        view?.text = getString(R.string.less_options_libelle)

        val payment_header_view = requireView().findViewById<RelativeLayout>(R.id.header_payment_layout)
        payment_header_view?.let { it.visibility = View.GONE }
    }

    private fun hideSubOptions() {
        val view: MaterialTextView? = requireView().findViewById(R.id.sub_options)
        view?.text = getString(R.string.more_options_libelle)

        val payment_header_view = requireView().findViewById<RelativeLayout>(R.id.header_payment_layout)
        payment_header_view?.let { it.visibility = View.VISIBLE }
    }

    /**
     * Acts only when the order bar is visible. A null or false argument hides it without the fade.
     */
    private fun hideOrderLayout(withAnimation: Boolean?) {
        val order_view = requireView().findViewById<LinearLayout>(R.id.order_layout)
        if (order_view != null && order_view.visibility == View.VISIBLE)
        {
            if (withAnimation == true) {
                // Animation
                val act = MainApplication.instance
                val animation = AnimationUtils.loadAnimation(act!!.applicationContext, R.anim.fade_out)

                try {
                    order_view.startAnimation(animation)
                } catch (e: Exception) {
                    Utils.loge("CommandFragment", "hideOrderLayout error : ${e.message}")
                }

                order_view.visibility = View.GONE
            } else {
                order_view.visibility = View.GONE
            }
        }
    }

    /**
     * The fade-in only runs when the bar is gone. The label is updated whenever txt is given, even
     * if the bar was already visible.
     */
    private fun showOrderLayout(txt: Int?, withAnimation: Boolean = true) {
        val order_view = requireView().findViewById<LinearLayout>(R.id.order_layout)
        if (order_view != null && order_view.visibility == View.GONE)
        {
            if (withAnimation) {
                order_view.visibility = View.VISIBLE

                // Animation
                val act = MainApplication.instance
                val animation = AnimationUtils.loadAnimation(act!!.applicationContext, R.anim.fade_in)

                try {
                    order_view.startAnimation(animation)
                } catch (e: Exception) {
                    Utils.loge("CommandFragment", "showOrderLayout error : ${e.message}")
                }
            } else {
                order_view.visibility = View.VISIBLE
            }
        }

        if (txt != null) {
            val textview: TextView? = requireView().findViewById(R.id.order_text)
            textview?.text = getString(txt)
        }
    }

    /**
     * The collapsed height is the sum of the reservation header (only when visible), panel header,
     * price, options toggle, payment header, order bar and progress bar, plus 12dp. Measured
     * heights are 0 before layout, which is why setPanelPhase posts this call.
     */
    fun refreshPanelHeight() {
        var current_panelheight = 0

        current_panelheight += if (requireView().findViewById<RelativeLayout>(R.id.bottomsheet_head_resa)?.visibility == View.VISIBLE) {
            requireView().findViewById<RelativeLayout>(R.id.bottomsheet_head_resa)?.height ?: 0
        } else 0
        current_panelheight += requireView().findViewById<RelativeLayout>(R.id.bottomsheet_head)?.height ?: 0
        current_panelheight += requireView().findViewById<LinearLayout>(R.id.price_layout)?.height ?: 0
        current_panelheight += requireView().findViewById<LinearLayout>(R.id.sub_options_layout)?.height ?: 0
        current_panelheight += requireView().findViewById<RelativeLayout>(R.id.header_payment_layout)?.height ?: 0
        current_panelheight += requireView().findViewById<LinearLayout>(R.id.order_layout)?.height ?: 0
        current_panelheight += requireView().findViewById<ProgressBar>(R.id.bottom_sheet_progress)?.height ?: 0

        val act = MainApplication.instance
        current_panelheight += Utils.convertDpToPixel(12, act!!.applicationContext).toInt()

        // Save current panel height
        requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.panelHeight = current_panelheight

        // Center the camera
        newCameraCenter()
    }

    fun setPanelState(state: SlidingUpPanelLayout.PanelState) {
        requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.panelState = state
    }

    fun getPanelState(): SlidingUpPanelLayout.PanelState? {
        return requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.panelState
    }

    private fun goneProgressBar() {
        requireView().findViewById<ProgressBar>(R.id.bottom_sheet_progress)?.visibility = View.GONE
    }

    /**
     * Runs after onCreateView, so requireView is usable. The panel reset below is posted and
     * happens after launch has started its requests.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Marks the sub options header as selected while the bottom sheet is scrolled down
        val onScrollChangedListener = fun() {
            requireView().findViewById<LinearLayout>(R.id.sub_options_layout)?.let { it.isSelected = requireView().findViewById<ScrollView>(R.id.bottom_sheet_srcollview)?.canScrollVertically(-1) ?: false }
        }

        // The scroll listener is added on the first touch and added again whenever the stored
        // observer is no longer alive. Returning false lets the ScrollView handle the touch.
        requireView().findViewById<ScrollView>(R.id.bottom_sheet_srcollview)?.setOnTouchListener(object : View.OnTouchListener {
            private var observer: ViewTreeObserver? = null

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (observer == null) {
                    observer = requireView().findViewById<ScrollView>(R.id.bottom_sheet_srcollview)?.viewTreeObserver
                    observer?.addOnScrollChangedListener { onScrollChangedListener() }
                } else if (observer?.isAlive == false) {
                    observer?.removeOnScrollChangedListener { onScrollChangedListener() }
                    observer = requireView().findViewById<ScrollView>(R.id.bottom_sheet_srcollview)?.viewTreeObserver
                    observer?.addOnScrollChangedListener { onScrollChangedListener() }
                }

                return false
            }
        })

        mDatabase = SqlDatabase.getInstance(requireContext())

        initClickListeners()

        Utils.logw("CommandFragment", "onCreateView() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")

        resetPanel()

        // Placeholder values until getSpecifics delivers the passenger and vehicle lists.
        setPassengers(getString(R.string.unavailable))

        selectVehicleType(null)

        bottomSheetActions(requireView())

        launch()
    }

    // Firebase
    private fun getRegId() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener(::onTokenComplete)
    }

    /**
     * A failed token fetch is logged and nothing is stored. Otherwise the token is saved as regId
     * and sent to the server.
     */
    private fun onTokenComplete(task: Task<String>) {
        if (!task.isSuccessful) {
            Utils.loge("CommandFragment", "FirebaseMessaging - get token - Impossible de récupérer le token : ${task.exception}")
            return
        }

        val token = task.result
        BaseActivity.mPreferences.edit().putString("regId", token).apply()

        Utils.loge("CommandFragment", "FirebaseMessaging - get token - TOKEN received")
        TokenFcmRequest.updateTokenRequest(token)
    }

    /**
     * Fetches the server specifics in the device language. Only statusCode 200 is applied. The
     * settings, lists and defaults are stored in Variables.SPE, and then the vehicle rows,
     * passengers, payments, constraints and destination hint are rebuilt in that order.
     */
    private fun getSpecifics() {
        val request = Network.Builder
            .get(URL.SPECIFICS)
            .addQueryParameter("language", Utils.getLangageIso639())
            .setTag(UrlTag.SPECIFICS)

        Network.request(request).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                try {
                    if (response.getInt("statusCode") == 200) {
                        Variables.SPE.deferredOption = response.optString("deferredOption")
                        var option = response.optString("defaultPaymentOption")
                        // Empty or non-numeric defaults become null. For example, "" makes
                        // defaultMethodPayment compute a default instead.
                        Variables.SPE.defaultPaymentOption = option.toIntOrNull()
                        option = response.optString("defaultVehicleOption")
                        Variables.SPE.defaultVehicleOption = option.toIntOrNull()
                        Variables.SPE.messageEndBooking = if (response.isNull("messageEndBooking")) null else response.optString("messageEndBooking")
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
                        // A missing list or list entry throws and ends the update at that point.
                        // Values assigned before it stay in place, and none of the rebuild calls
                        // run.
                        val list = response.getJSONObject("list")
                        // Paiement
                        val spe1 = Gson().fromJson(list.getJSONObject("spe1").toString(), Spe::class.java)
                        // Véhicule
                        val spe2 = Gson().fromJson(list.getJSONObject("spe2").toString(), Spe::class.java)
                        // Passager
                        val spe3 = Gson().fromJson(list.getJSONObject("spe3").toString(), Spe::class.java)
                        // Contraintes
                        val spe4 = Gson().fromJson(list.getJSONObject("spe4").toString(), Spe::class.java)
                        // spe5 is parsed and logged only.
                        val spe5 = Gson().fromJson(list.getJSONObject("spe5").toString(), Spe::class.java)
                        logd("CommandFragment", "Spé 1 : $spe1")
                        logd("CommandFragment", "Spé 2 : $spe2")
                        logd("CommandFragment", "Spé 3 : $spe3")
                        logd("CommandFragment", "Spé 4 : $spe4")
                        logd("CommandFragment", "Spé 5 : $spe5")
                        Variables.SPE.VEHICLE_MAP = spe2.values
                        Variables.SPE.PASSENGERS_MAP = spe3.values
                        Variables.SPE.PAYMENT_MAP = spe1.values
                        // Both payment fields get the same list instance.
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
        Network.request(request).getAsJSONObject(ConfigResponseListener())
    }

    /**
     * The first passenger entry is the default. With no entries the label reads "unavailable" and
     * specifPassengers keeps its value.
     */
    private fun setDefaultPassengers() {
        if (Variables.SPE.PASSENGERS_MAP.isNotEmpty()) {
            specifPassengers = Variables.SPE.PASSENGERS_MAP[0]
            setPassengers(specifPassengers!!.label)
        } else setPassengers(getString(R.string.unavailable))
    }

    /**
     * All constraints are unchecked, and the adapter and layout manager are dropped before
     * addConstraints builds them again.
     */
    private fun reinitConstraints() {
        for (i in 0 until Variables.SPE.CONTRAINT_MAP.size) Variables.SPE.CONTRAINT_MAP[i].checked = false
        requireView().findViewById<RecyclerView>(R.id.recycler_constraints)?.setAdapter(null)
        requireView().findViewById<RecyclerView>(R.id.recycler_constraints)?.setLayoutManager(null)
        addConstraints()
    }

    /**
     * Clears the form after a booking or on return to the actions phase: constraints, vehicle,
     * passengers, price id and comment.
     */
    private fun reinitTripInterface() {
        reinitConstraints()
        selectVehicleType(null)
        setDefaultPassengers()
        priceId = null
        requireView().findViewById<AppCompatEditText>(R.id.comment).setText("")
    }

    private fun getFavorites() {
        logw("CommandFragment", "Récupération des favoris...")
        val request = Network.Builder
            .get(URL.FAVORITES)
            .setTag(UrlTag.FAVORITES)
            .addHeaders("Authorization", "Basic ${Network.authStr}")

        Network.request(request).getAsJSONArray(object : JSONArrayRequestListener {
            override fun onResponse(response: JSONArray) {
                try {
                    // Each entry must carry every field. A missing one throws and stops the loop,
                    // and places already added stay in the database.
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
     * Both lookups return the first match, or null when the list does not contain it.
     */
    private fun getSpePassengersFromText(str: String?): Spe.Value? {
        for (value in Variables.SPE.PASSENGERS_MAP)
            if (value.label == str) return value
        return null
    }

    private fun getSpeVehicleFromId(_id: Int): Spe.Value? {
        for (value in Variables.SPE.VEHICLE_MAP)
            if (value.id != null)
                if (value.id == _id) return value
        return null
    }

    private fun setPassengers(t: String?) {
        requireView().findViewById<MaterialTextView>(R.id.text_passengers)?.text = t
        // The header line gets a shortened text built by Utils.getHeaderPassengerText.
        mHeaderPassengersText?.text = Utils.getHeaderPassengerText(t)
    }

    /**
     * Logged in, this loads the token, specifics, card config and, when the local database is
     * empty, favourites. It then resumes a stored trip or starts the trip-state thread. Logged
     * out, the map is locked and every booking control is hidden.
     */
    fun launch() {
        if (Variables.IS_LOGGED_IN) {
            getRegId()
            getSpecifics()
            getConfig()
            val allPlaces = mDatabase?.allPlaces
            if (!allPlaces.isNullOrEmpty() && allPlaces.size != 0)
                logd("CommandFragment", "La BDD locale contient des favoris, pas de récupération")
            else getFavorites()
            // A non-empty last_trip, left by a cancelled or errored trip, shows the end-of-trip
            // dialog.
            if ("" != BaseActivity.mPreferences.getString("last_trip", "")) Variables.BASE_ACTIVITY.showEndTripDialog()
            val intent = Intent()
            intent.action = "com.welremex.tessa.taxi_toulon.updateDrawer"
            Variables.BASE_ACTIVITY.sendBroadcast(intent)
            mSearchbar?.setVisible()
            val currentTrip = BaseActivity.mPreferences.getString("current_trip", "")
            // Resumed with isSaved true, which keeps the current phase. The check thread is only
            // given the trip when that phase is already PANEL_PHASE_FOUND_TAXI.
            if (currentTrip != null && currentTrip != "") followTrip(currentTrip, true)
            else runCheckCommingTripsState(false, "")
        } else {
            // Logged out: hide the booking interface and lock the map
            requireView().findViewById<AppCompatImageButton>(R.id.crosshair)?.visibility = View.GONE
            requireView().findViewById<AppCompatImageView>(R.id.crosshair_shadow)?.alpha = 0f
            mMap?.clear()
            requireView().findViewById<MaterialCardView>(R.id.bottom_sheet)?.visibility = View.GONE
            requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.panelState = SlidingUpPanelLayout.PanelState.HIDDEN
            requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.setTouchEnabled(false)
            requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.setShadowHeight(0)
            mIsMapTouchEnabled = false
            mToolbar?.setHidden()
            mSearchbar?.setHidden()
            mSearchbar?.fastHide()
        }
    }

    private fun runCheckCommingTripsState(addCommand: Boolean?, currentTripId: String) {
        // The id is stored first, so checkTripState's answers are matched against it. launch
        // passes "", which clears current_trip.
        BaseActivity.mPreferences.edit().putString("current_trip", currentTripId).apply()
        // Each check of the thread is this screen's request of the followed trip's state.
        CheckCommingTripsStateThread.onCheck = { tripId -> checkTripState(tripId) }
        try {
            // At most one check thread runs. A live one is reused, and addCommand tells it there
            // is a trip to follow.
            if (MainApplication.instance?.checkCommingTripsStateThread != null
                && MainApplication.instance?.checkCommingTripsStateThread?.isAlive == true) {
                logw("CommandFragment", "CheckCommingTripsStateThread est déjà en cours d'exécution")
            } else {
                logw("CommandFragment", "Démarrage du thread CheckCommingTripsStateThread...")
                MainApplication.instance?.checkCommingTripsStateThread = CheckCommingTripsStateThread()
                MainApplication.instance?.checkCommingTripsStateThread?.start()
            }
            if (addCommand == true) MainApplication.instance?.checkCommingTripsStateThread!!.addCommand()
        } catch (e: IllegalStateException) {
            loge("CommandFragment", "Impossible de démarrer le thread CheckCommingTripsStateThread : CheckCommingTripsState est déjà en cours d'exécution")
        } catch (e: Exception) {
            loge("CommandFragment", "Impossible de démarrer le thread CheckCommingTripsStateThread : ${e.message}")
        }
    }

    /**
     * Reads the followed trip's state (BOOKING_READ with its id; the answer in TaxiModel's form):
     * from state 5 the taxi is found and put on the map, state 10 ends the trip with its end dialog;
     * before 5 the taxi is still searched for.
     */
    private fun checkTripState(tripId: String) {
        // An empty id means no trip to follow, so no request is sent.
        if (tripId == "") return
        val builder = Network.Builder.get(URL.BOOKING_READ).setTag(UrlTag.BOOKING_READ)
            .addHeaders("Authorization", "Basic " + Network.authStr)
            .addQueryParameter("id", tripId)
        Network.request(builder).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                // The answer of a trip that is no longer followed (ended or cancelled meanwhile) is left.
                if (tripId != BaseActivity.mPreferences.getString("current_trip", "")) return
                val taxiModel = Gson().fromJson(response.toString(), TaxiModel::class.java)
                // For example, state 7 updates the taxi card and marker, state 3 changes nothing,
                // and state 10 ends the trip. A missing state is ignored.
                val state = taxiModel.state ?: return
                if (state == 10) {
                    // cancelTrip copies the trip id into last_trip before the end dialog is shown.
                    cancelTrip()
                    Variables.BASE_ACTIVITY.showEndTripDialog()
                } else if (state >= 5) {
                    taxiFound(taxiModel)
                    runOnUI { updateTaxiPos(taxiModel) }
                }
            }

            override fun onError(anError: ANError) = loge(TAG, "Impossible de lire l'état de la course $tripId")
        })
    }

    fun runRadarThread() {
        if (!Variables.IS_LOGGED_IN && "toulon" == "calnofen") {
            logw("CommandFragment", "France Taxi ne peut pas afficher les taxis si l'utilisateur n'est pas connecté")
            stopRadarThread()
            return
        }
        // At most one radar thread runs. While one is alive this returns without touching the
        // radar callback.
        try {
            if (MainApplication.instance?.radarThread != null
                && MainApplication.instance?.radarThread?.isAlive == true) return
            logw("CommandFragment", "Démarrage du thread radarThread...")
            // Each round of the thread is this screen's radar request.
            RadarThread.onRadar = { message -> requestRadar(message.inCommand) }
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
        // A request is dropped when no radar thread is alive. The thread runs it through
        // RadarThread.onRadar, which calls requestRadar.
        try {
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

    fun stopCheckCommingTripsState(){
        // Queues a shutdown command and returns at once.
        MainApplication.instance?.checkCommingTripsStateThread?.fromThreadCommands?.add(Command(CommandType.CtShutdown, null))
    }

    /**
     * Arret du threadRadar
     */
    fun stopRadarThread() {
        val radarThread = MainApplication.instance?.radarThread
        if (radarThread != null) {
            val isRadarAlive = MainApplication.instance?.radarThread?.isAlive == true
            if (isRadarAlive) {
                Utils.logw(TAG, "Arrêt du thread radarThread...")
                // The thread stops when it reads the command, not immediately.
                radarThread.fromThreadCommands.add(Command(CommandType.CtShutdown, null))
            } else Utils.loge(TAG, "radarThread est déjà arrêté")
        } else Utils.loge(TAG, "Impossible d'arrêter le thread radarThread, il n'existe pas")
    }

    /**
     * Récupère l'utilisateur Akoscb, l'enregistre et active le paiement CB in-app
     */
    fun getAkoscbUser() {
        AkosCbRequest.getAkoscbUser(requireActivity(), object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) = try {
                val mAkoscbUser = Gson().fromJson(response.toString(), AkoscbUser::class.java)
                AkosCbRequest.saveAkoscbUser(mAkoscbUser)
                // In-app card payment is enabled only when blocked is exactly false. A null value
                // leaves it off, and a blocked account turns it off.
                AkosCbRequest.setAkosCBUser(mAkoscbUser.blocked == false)
                val intent = Intent()
                intent.action = "com.welremex.tessa.taxi_toulon.cards"
                activity?.sendBroadcast(intent)
                // auto true never opens a screen or menu, and isSelected false keeps the chosen
                // payment method unchanged.
                selectPaiementCbInApp(true, false)

            } catch (e: Exception) {
                Utils.loge(TAG, "Erreur Utilisateur AKOSCB : "+e.message)
            }

            override fun onError(anError: ANError) = Utils.loge(TAG, "ERREUR Utilisateur AKOSCB : Impossible de récupérer les informations de l'utilisateur Akoscb")

        })
    }

    private fun animateCamera(){
        // Both location permissions are required. Only the last known fix is used, and a null fix
        // does nothing.
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                if(location == null) return@addOnSuccessListener
                Utils.logw(TAG, "animateCamera")
                Variables.LOCATION = location
                isFromSearch = false
                // The fix is stored so the next onMapReady can start near it.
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
                        .zoom(Variables.DEFAULT_MAP_ZOOM).build()
                mMap?.animateCamera(CameraUpdateFactory.newCameraPosition(position))
                // The radar thread gets a refresh request, which measures the visible region when
                // it runs.
                requestRadarThread()
            }
        }
    }

    fun checkGPS(activity: Activity) {
        Utils.logw(TAG, "checkGPS")
        var gpsStatus = false
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With GPS on, the camera moves directly. Otherwise Play services checks the settings
        // first.
        gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        if (!gpsStatus) {
            val locationRequest = LocationRequest.create()
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            // These intervals only describe the request for the settings check. No location
            // updates are requested here.
            locationRequest.interval = (30 * 1000).toLong()
            locationRequest.fastestInterval = (5 * 1000).toLong()
            val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
            builder.setAlwaysShow(true)
            val client = LocationServices.getSettingsClient(activity)
            val task = client.checkLocationSettings(builder.build())
            task.addOnSuccessListener { response ->
                Utils.logw(TAG, "checkGPS : Les paramètres de localisation sont validés.")
                animateCamera()
            }
            // RESOLUTION_REQUIRED opens the system dialog, whose result goes to the activity with
            // REQUEST_CHECK_SETTINGS. SETTINGS_CHANGE_UNAVAILABLE is only logged.
            task.addOnFailureListener { exception -> when ((exception as ApiException).statusCode){
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                    Utils.loge(TAG, "Les paramètres de localisation ne sont pas validés. Tentative de mise à niveau des paramètres de localisation.")
                    try {
                        (exception as ResolvableApiException).startResolutionForResult(activity, REQUEST_CHECK_SETTINGS)
                        Utils.loge(TAG, "checkGPS : show dialog force GPS")
                    } catch (sendEx: IntentSender.SendIntentException) { Utils.loge("BaseActivity", "PendingIntent : impossible d'exécuter la demande.")}
                }
                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> Utils.loge(TAG, "Location settings are inadequate, and cannot be fixed here. Fix in Settings.")
            } }
        } else animateCamera()
    }

    /**
     * Enter hides the keyboard and searches with the last typed text when the field is not empty.
     * Typing searches from three characters on: "Pa" sends nothing, "Par" searches.
     */
    private fun setAddressView(view: View) {
        mAddressEditText = view.findViewById(R.id.edit_text_address)
        mAddressEditText?.setOnKeyListener(View.OnKeyListener { _, keyCode, event ->
            if ((event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                val imm = Variables.BASE_ACTIVITY.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(
                    mAddressEditText!!.windowToken,
                    0
                )
                if (mAddressEditText?.text != null && mAddressEditText!!.text.length > 0) searchViewPager?.searchText(mAddressText!!)
                return@OnKeyListener true
            }
            false
        })

        mAddressEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                mAddressText = s.toString()
                if (mAddressText!!.length >= 3){
                    Utils.loge(TAG, "searchText onTextChanged")
                    searchViewPager?.searchText(mAddressText!!)
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        mAddressEditText?.setSelection(mAddressEditText?.length() ?: 0)
    }

    /**
     * Affiche ou masque le panneau de recherche d'adresse
     * @param search true pour afficher le panneau de recherche, false pour le masquer
     * @param endSession true pour terminer la session de recherche (sessionToken remis à null)
     */
    fun setSearchAddress(search: Boolean, endSession: Boolean) {
        IS_SEARCHING_ADDRESS = search
        if (search) {
            // The pager is created once, with a first search on the current text, which may be
            // empty.
            if (searchViewPager == null) {
                searchViewPager = SearchViewPager(this, requireView())
                Utils.loge(TAG, "searchText setSearchAddress")
                searchViewPager?.searchText(mAddressText.orEmpty())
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
                override fun onAnimationEnd(animation: Animation) {}

                override fun onAnimationRepeat(animation: Animation) {}
            })
            view!!.findViewById<RelativeLayout>(R.id.card_view)?.visibility = View.VISIBLE
            // The order bar hides while the search covers the panel.
            hideOrderLayout(true)
            view!!.findViewById<RelativeLayout>(R.id.card_view)
                ?.startAnimation(slideBottomInAnimation)
            view!!.findViewById<RelativeLayout>(R.id.address_container)?.requestFocus()
        } else {
            // fin de la session : le jeton de session est remis à null
            if (endSession) {
                Utils.loge(TAG, "Fin de la session, sessionToken mis à null")
                Utils.sessionToken = null
            }

            val imm = Variables.BASE_ACTIVITY.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(mAddressEditText?.windowToken, 0)
            val slideBottomOutAnimation = AnimationUtils.loadAnimation(
                Variables.BASE_ACTIVITY,
                R.anim.item_slide_top_to_out
            )
            // The search container becomes GONE only when its slide-out finishes, so it stays
            // clickable during the animation.
            slideBottomOutAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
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
            // The order bar returns only in the immediate and reservation phases.
            if ((PANEL_CURRENT_PHASE == PANEL_PHASE_COMMANDE) || (PANEL_CURRENT_PHASE == PANEL_PHASE_RESA)) {
                showOrderLayout(null, true)
            }
        }
    }

    /**
     * Central phase switch: it stores the phase, locks the drawer, and then shows and hides
     * panels, markers, radar and map gestures for that phase. Only the actions phase unlocks the
     * drawer, and only when logged in. Phases without a branch keep the drawer locked.
     */
    fun setPanelPhase(phase: Int) {
        PANEL_CURRENT_PHASE = phase
        Utils.loge(
            "CommandFragment",
            "Changement état PANEL_CURRENT_PHASE - Nouvel état $PANEL_CURRENT_PHASE"
        )
        BaseActivity.mDrawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        when (phase) {

            PANEL_PHASE_ACTIONS -> {
                mIsMapTouchEnabled = true
                // Location, radar, gestures and the map state listener need the map. Before
                // onMapReady they are skipped, and onMapReady handles them itself.
                if (mMap != null) {
                    setMyLocation(true)
                    runRadarThread()

                    mMap?.uiSettings?.isScrollGesturesEnabled = true
                    mMap?.uiSettings?.isZoomGesturesEnabled = true

                    setMapStateListener()
                }

                mHaveToRequestRadar=true
                // Returning to actions always ends an edit of an existing booking.
                mIsAnUpdate = false

                if (Variables.IS_LOGGED_IN)
                    BaseActivity.mDrawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)

                // Ordering states 3 to 5 mean a trip is in progress: the order button becomes
                // "show order" and current_trip is kept. Otherwise current_trip is cleared. For
                // example, state 0 empties it.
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

                // Actions layout: an 88dp panel that cannot be dragged, collapsed.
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
                // The destination marker, route lines and destination field are cleared, so a new
                // order starts from the departure only.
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

            PANEL_PHASE_COMMANDE, PANEL_PHASE_RESA -> {
                updateDestHint()
                updatePaiementEnCompte()
                // Radar taxis are no longer refreshed while ordering, and putRadarMarkers ignores
                // late answers.
                stopRadarThread()
                requireView().findViewById<LinearLayout>(R.id.bottom_sheet_no_coverage)?.visibility = View.GONE
                requireView().findViewById<ScrollView>(R.id.bottom_sheet_srcollview)
                    ?.scrollTo(0, 0)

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

                // Starts the POI search and the availability request for the current departure.
                SearchPoi(this, mSearchbar?.startPlace)
                getAvailable(mSearchbar?.startPlace?.latLng)

                if (phase == PANEL_PHASE_COMMANDE) {
                    requireView().findViewById<RelativeLayout>(R.id.bottomsheet_head_resa)?.visibility =
                        View.GONE

                    // Immediate order: mDateTime 0 marks it as immediate for the price, pre-check
                    // and booking.
                    mDateTime = 0
                    showOrderLayout(R.string.button_action1)
                } else {

                    // A new reservation starts at now and opens the date dialog. An edit keeps the
                    // date set by setDataFromTripModel.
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

                // With a destination the price estimate updates the panel. Otherwise the panel
                // height is recomputed after the next layout pass.
                if (mEndMarker != null) {
                    showPrice(true)
                } else {
                    requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
                        ?.post { refreshPanelHeight() }
                }
            }

            PANEL_PHASE_SEARCHING_TAXI, PANEL_PHASE_FOUND_TAXI -> {
                hideOrderLayout(false)
                requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.isTouchEnabled = true

                // Resume the trip stored in the preferences, or reset the UI if there is none
                val tripId = BaseActivity.mPreferences!!.getString("current_trip", "")
                // A pending phase without a stored trip id resets the screen to actions through
                // reinitUIAfterError.
                if (tripId == null || tripId == "") {
                    reinitUIAfterError()
                    return
                }
                if (phase == PANEL_PHASE_SEARCHING_TAXI) {
                    setSearchingTaxi(tripId)
                } else {
                    followTrip(tripId, false)
                }
            }
        }
    }

    private fun reinitUIAfterError() {
        mOrderingState = 0

        // The stored trip moves to last_trip, which launch later turns into the end-of-trip
        // dialog.
        BaseActivity.mPreferences!!.edit()
            .putString("last_trip", BaseActivity.mPreferences!!.getString("current_trip", ""))
            .putString("current_trip", "")
            .putInt("app_state", mOrderingState)
            .apply()

        mTaxiFound = false
        AlertHelper.get().cancelAll()

        Utils.logw("CommandFragment","reinitUIAfterError() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
        // mOrderingState is 0 at this point, so this is the actions phase.
        setPanelPhase(mOrderingState)
        animateDrawerIconToBackIcon(false)
    }

    /**
     * Switches to the trip card: the map is locked, radar and location are off, the search bar is
     * hidden, the toolbar shows the trip title, and the 270dp panel uses mPanelTaxiListener. It
     * does not change PANEL_CURRENT_PHASE.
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
        // clearTaxiAndResetPanel().
        mToolbar?.setBackOnClickListener {
            if (requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.panelState == SlidingUpPanelLayout.PanelState.EXPANDED)
                requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.panelState =
                    SlidingUpPanelLayout.PanelState.COLLAPSED
            else {
                Utils.logw("CommandFragment", "setBackOnClickListener() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
                clearTaxiAndResetPanel()
            }
        }

        requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.shadowHeight = 0
        requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.panelHeight = dp2px(270.0)

        requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.isTouchEnabled = true
        requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.setPanelSlideListener(mPanelTaxiListener)
        requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
    }
    /**
     * isSaved false switches to the found phase and the trip UI. isSaved true, from launch, keeps
     * the current phase. For example, after a restart the phase is 0, so nothing follows until the
     * user presses the order button, which with state 4 or 5 calls
     * setPanelPhase(PANEL_PHASE_FOUND_TAXI) and so followTrip(id, false).
     */
    fun followTrip(id: String, isSaved:Boolean?) {

        mTaxiFound = true

        if(isSaved==false) {
            PANEL_CURRENT_PHASE = PANEL_PHASE_FOUND_TAXI
            setPendingTripUI()
        }

        mLibelle?.visibility = View.VISIBLE
        mLibelle?.text = this.getString(R.string.r_cup_ration_du_taxi)

        Utils.logw("CommandFragment", "followTrip() PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
        if (PANEL_CURRENT_PHASE == PANEL_PHASE_FOUND_TAXI) runCheckCommingTripsState(true, id)
    }

    private fun setSearchingTaxi(tripId:String) {
        setPendingTripUI()
        preSearchUi()

        Utils.logw("CommandFragment", "setSearchingTaxi() PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
        // setPanelPhase sets the phase before calling here, so the check thread starts with the
        // new trip.
        if (PANEL_CURRENT_PHASE == PANEL_PHASE_SEARCHING_TAXI) runCheckCommingTripsState(true, tripId)
    }
    /**
     * The pre-check UI shows no cancel button and starts no thread. The checks themselves are
     * asynchronous requests.
     */
    private fun setCheckingUi() {
        setPendingTripUI()
        checkUi()

        Utils.logw("CommandFragment", "setCheckingUi() PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
    }

    /**
     * Ordering state 3 is persisted, so after a restart the order button leads back to the search
     * UI.
     */
    fun preSearchUi() {
        mOrderingState = 3
        BaseActivity.mPreferences.edit().putInt("app_state", mOrderingState).apply()
        requireView().findViewById<LinearLayout?>(R.id.bottomsheet_taxi_head_green)?.visibility = View.INVISIBLE
        requireView().findViewById<RelativeLayout?>(R.id.bottomsheet_taxi_progress)?.visibility = View.VISIBLE
        mLibelle?.text = getString(R.string.getting_a_taxi)
        mLibelle?.visibility = View.VISIBLE
        hideOrderLayout(true)
    }

    private fun checkUi() {
        // State 6: the panel shrinks to 98dp and cannot be dragged until errorHappend or the
        // booking answer restores it.
        mOrderingState = 6
        BaseActivity.mPreferences.edit().putInt("app_state", mOrderingState).apply()
        requireView().findViewById<LinearLayout?>(R.id.bottomsheet_taxi_head_green)?.visibility = View.INVISIBLE
        requireView().findViewById<RelativeLayout?>(R.id.bottomsheet_taxi_progress)?.visibility = View.VISIBLE
        mLibelle?.text = getString(R.string.trip_pre_check)
        mLibelle?.visibility = View.VISIBLE
        hideOrderLayout(false)
        requireView().findViewById<LinearLayout?>(R.id.bottomsheet_taxi_cancel)?.visibility = View.GONE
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
        // Every non-empty specific id is parsed and looked up among the passenger values. The last
        // match is shown, and ids that do not parse are skipped.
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
        // Parts are added only when present. Zip code and city are skipped when already contained
        // in the text. For example, number "12", street "Main St", zip "75001" and city "Paris"
        // give "12 Main St, 75001 Paris".
        if (booking.number != null) {
            adr = adr + booking.number
        }
        if (booking.street != null) {
            adr = adr + " " + booking.street
        }
        if (booking.zipcode != null && !adr.contains(booking.zipcode!!)) {
            adr = adr + ", " + booking.zipcode
        }
        if (booking.city != null && !adr.contains(booking.city!!)) {
            adr = adr + " " + booking.city
        }
        requireView().findViewById<TextView?>(R.id.depart_text)?.text = adr


        // Creation du point de départ si il existe
        if (booking.departureLatitude != null && booking.departureLongitude != null) {
            // Markers are placed only in the found phase.
            if (PANEL_CURRENT_PHASE == PANEL_PHASE_FOUND_TAXI) {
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
                if (PANEL_CURRENT_PHASE == PANEL_PHASE_FOUND_TAXI) {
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
     * The reservation label, time, account-payment availability for that date and, with a
     * destination, the price estimate all follow the new date.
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
            .addQueryParameter("startDate", Utils.timeToBookingReadFormat(TimeUtils.addTimeToDatetime(mDateTime, Calendar.MINUTE, -30)))
            .addQueryParameter("type", "new")

        // Only trips with type "new" starting from 30 minutes before the reservation are
        // requested.
        Network.request(builder)
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    val trips = Gson().fromJson(response.toString(), TripList::class.java)

                    //Si des courses sont trouvé
                    if (trips.bookings != null) {
                        trips.bookings?.let {
                            // The answer is sorted in reverse of Booking's own ordering before
                            // matching.
                            Collections.sort(it, Collections.reverseOrder())
                            val duplicateResa = tripMatching(it)

                            //Trigger dialog si un doublon est trouvé
                            if (duplicateResa == null) {
                                // No duplicate: the pre-check continues with the address check.
                                checkTripAddress()
                            } else {
                                val jsonTrip = Gson().toJson(duplicateResa)
                                val intent = Intent(context, DuplicateTripDialog::class.java)
                                intent.putExtra("duplicateTrip", jsonTrip)
                                // A duplicate opens DuplicateTripDialog with the matching trip as
                                // JSON. onDuplicateResult decides whether to continue.
                                duplicateResultLauncher.launch(intent)
                            }
                        }
                    }
                    //Continue tripCheck
                    else {
                        checkTripAddress()
                    }
                }

                // A failed duplicate request does not block the booking: the address check still
                // runs.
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
            // The window is 30 minutes each side of the reservation. For example, 10:00 gives
            // 09:30 to 10:30, so a trip at 10:20 matches. When several trips match, the last one
            // in list order is returned.
            checkedDateTime = Utils.currentTimestamp
        }

        //Recissage de l'interval de recherche
        val minuteRange = 30
        Utils.logw("CommandFragment","minuteRange = $minuteRange")

        //Application de la période
        val dateCheckedStart = checkedDateTime - TimeUnit.MINUTES.toMillis(minuteRange.toLong())
        val dateCheckedEnd = checkedDateTime + TimeUnit.MINUTES.toMillis(minuteRange.toLong())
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
        if (selectedPaymentMethod == null || selectedPaymentMethod == Variables.PAYMENT_NULL) {
            showErrorToast(getString(R.string.payment_method_error))
            errorHappend()
            return
        }
        // Service hours are compared as times of day in Paris time.
        var sdf = SimpleDateFormat("HH:mm", Locale.FRANCE)
        sdf.timeZone = Utils.getParisTimeZone()

        // On enregistre dans des variables l'heure de début et de fin de service
        // Format -> "01:30"
        val maxTimeForBooking = Variables.SPE.settings.heureservicefin
        val minTimeForBooking = Variables.SPE.settings.heureservicedebut
        // "00:00" at either end, or a missing value, allows every time.
        if ("00:00" == minTimeForBooking || "00:00" == maxTimeForBooking || minTimeForBooking == null || maxTimeForBooking == null) {
            Utils.loge("CommandFragment", "Toutes les dates sont autorisées")
        } else {

            // Calandar avec l'heure de Paris en cours
            val cal: Calendar = Calendar.getInstance(Utils.getParisTimeZone())
            // The reservation time is checked, or now for an immediate order.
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
                // The string is built without zero padding, for example "9:5", which the
                // non-strict parser still reads as 09:05.
                currentDate = sdf.parse("$currentHour:$currentMinute")
            } catch (pe: ParseException) {
                Utils.loge("CommandFragment", "Erreur lors de la conversion des dates de réservation autorisées")
            }
            //Vérifie que date actuel entre dans les horaires de service
            if (currentDate != null && maxDate != null && minDate != null) {
                // Same-day window, for example 06:00-22:00: 23:15 falls after the end and is
                // refused.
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
                    // Window across midnight, for example 20:00-02:00: 14:00 is before the start
                    // and after the end, so it is refused, while 23:00 is accepted.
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
            // Without a departure marker the booking cannot carry coordinates.
            errorHappend()
            showErrorToast(getString(R.string.error_try_later))
            return
        }

        /*
             Si une méthode de paiement est sélectionner et si c'est une CB pré-auto
             Ainsi que si le réglage n'est pas masqué on ouvre une popup d'information
             Sinon on lance tripCheck
            */
        if (!mIsAnUpdate && selectedPaymentMethod != null && selectedPaymentMethod == SPE.ID.PAYMENT.CB_IN_APP &&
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
        // The panel switches to the checking card before the asynchronous checks start.
        setCheckingUi()

        //Pas de recherche de doublon pour une modification
        if (!mIsAnUpdate) {
            requestDuplicateTripsCheck()
        } else {
            checkTripAddress()
        }
    }
    /**
     * Hands the search bar's departure and destination to TripPreCheck, together with this
     * fragment.
     */
    fun checkTripAddress() {
        // Vérification des adresses de départ et d'arrivée
        TripPreCheck(this, mSearchbar?.startPlace, mSearchbar?.endPlace)
    }

    /**
     * Does nothing without an activity. A null message shows an empty dialog text.
     */
    internal fun showErrorToast(desc: String?) {
        val activity = activity ?: return
        val dialog = ToastErrorDialog(desc ?: "", activity)
        dialog.show()
    }

    /**
     * Restores the order panel after a failed check: progress hidden, order bar shown, dragging
     * allowed, current_trip cleared, state 0. The phase is set directly, so none of
     * setPanelPhase's view changes run.
     */
    fun errorHappend() {

        //Réactive le panneau de commande
        goneProgressBar()
        showOrderLayout(null)
        requireView().findViewById<SlidingUpPanelLayout?>(R.id.sliding_layout)?.isTouchEnabled = (true)
        BaseActivity.mPreferences.edit().putString("current_trip", "").apply()
        mOrderingState = 0
        BaseActivity.mPreferences.edit().putInt("app_state", mOrderingState).apply()
        PANEL_CURRENT_PHASE = PANEL_PHASE_COMMANDE
    }

    // Builds the booking request from the form state, sends it and handles the server's answer
    fun resquestTrip(pickup: PlaceModel, destination: PlaceModel?) {

        // No departure marker, no booking.
        if (mStartMarker == null) return

        val currentTripModel = CurrentTripModel()
        // The local record uses id -1 for a reservation and 0 for an immediate order.
        // bookingErrorHappend relies on the same split when deleting it.
        if (mDateTime != 0L) currentTripModel.id = -1
        else currentTripModel.id = 0
        currentTripModel.payment = when (selectedPaymentMethod) {
            SPE.ID.PAYMENT.CB_IN_APP -> getString(R.string.credit_card)
            SPE.ID.PAYMENT.EN_COMPTE -> getString(R.string.payment_on_account)
            else -> getString(R.string.payment_onboard)
        }
        currentTripModel.price = requireView().findViewById<MaterialTextView>(R.id.price)?.text.toString()
        currentTripModel.passengers = requireView().findViewById<MaterialTextView>(R.id.text_passengers)?.text.toString()
        currentTripModel.fromStr = PlaceUtils.getFormatedAddress(pickup)
        // Coordinates come from the markers, which may have been dragged, and not from the place
        // models.
        currentTripModel.fromPos_lat = mStartMarker?.position?.latitude ?: 0.0
        currentTripModel.fromPos_lng = mStartMarker?.position?.longitude ?: 0.0
        if (destination != null) {
            currentTripModel.toStr = PlaceUtils.getFormatedAddress(destination)
            currentTripModel.toPos_lat = mEndMarker?.position?.latitude ?: 0.0
            currentTripModel.toPos_lng = mEndMarker?.position?.longitude ?: 0.0
        }
        val editText = requireView().findViewById<AppCompatEditText>(R.id.comment)
        currentTripModel.comment = editText?.text.toString()

        // The local record is written before the request. updateTrip, updateBookingTrip or
        // bookingErrorHappend settle it.
        mDatabase?.addCurrentTrip(currentTripModel)

        var time: String? = null
        if (mDateTime != 0L) {
            time = Utils.timeMillisToStrDate(mDateTime)
            mCalendarModel = CalendarModel(mDateTime, PlaceUtils.getFormatedAddress(pickup), PlaceUtils.getFormatedAddress(destination))
        } else {
            // Immediate order: the trip card's recap is filled now, so it is ready when the
            // searching phase shows it.
            requireView().findViewById<MaterialTextView>(R.id.text_payment_recap)?.text = when (selectedPaymentMethod) {
                SPE.ID.PAYMENT.CB_IN_APP -> getString(R.string.credit_card)
                SPE.ID.PAYMENT.EN_COMPTE -> getString(R.string.payment_on_account)
                else -> getString(R.string.payment_onboard)
            }
            if (requireView().findViewById<MaterialTextView>(R.id.text_passengers)?.text.toString() != "") {
                requireView().findViewById<LinearLayout>(R.id.layout_passengers_recap)?.visibility =  View.VISIBLE
                requireView().findViewById<MaterialTextView>(R.id.text_passengers_recap)?.text = requireView().findViewById<MaterialTextView>(R.id.text_passengers)?.text.toString()
            } else requireView().findViewById<LinearLayout>(R.id.layout_passengers_recap)?.visibility =  View.GONE

            requireView().findViewById<TextView>(R.id.depart_text)?.text = PlaceUtils.getFormatedAddress(pickup)
            requireView().findViewById<TextView>(R.id.arrivee_text)?.text = if (destination != null) PlaceUtils.getFormatedAddress(destination) else getString(R.string.no_destination)

            when (selectedPaymentMethod) {
                SPE.ID.PAYMENT.CB_IN_APP -> requireView().findViewById<AppCompatImageView>(R.id.img_payment_recap)?.setImageResource(R.drawable.ic_credit_card_24dp)
                SPE.ID.PAYMENT.EN_COMPTE -> requireView().findViewById<AppCompatImageView>(R.id.img_payment_recap)?.setImageResource(R.drawable.ic_en_compte)
                else -> requireView().findViewById<AppCompatImageView>(R.id.img_payment_recap)?.setImageResource(R.drawable.ic_local_atm_black_24px)
            }
        }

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
        // Vehicle, passenger, checked constraints and payment ids all go into the same specific
        // list.
        specifVehicle?.let { bookingRequest.addSpecif(it.id) }
        specifPassengers?.let {  bookingRequest.addSpecif(it.id) }
        Variables.SPE.CONTRAINT_MAP.forEach {
            if (it.isChecked) {
                bookingRequest.addSpecif(it.id)
            }
        }

        bookingRequest.booking_source = "android"


        if (destination != null) {
            bookingRequest.destination = PlaceUtils.getFormatedAddress(destination)
            bookingRequest.destinationLatitude = mEndMarker?.position?.latitude.toString()
            bookingRequest.destinationLongitude = mEndMarker?.position?.longitude.toString()
            bookingRequest.destinationPlaceId = mEndMarker?.tag.toString()
        }

        selectedPaymentMethod?.let { payment ->
            if (payment == SPE.ID.PAYMENT.CB_IN_APP) {
                // The card id is sent only for in-app card payment.
                bookingRequest.card = mCCSelected?.id
            }
            bookingRequest.addSpecif(payment)
        }

        priceId?.let { bookingRequest.priceId = it }

        bookingRequest.message = requireView().findViewById<AppCompatEditText>(R.id.comment)?.text.toString()

        if (mIsAnUpdate) bookingRequest.id = mUpdateId?.toIntOrNull()

        try {

            var request : ANRequest.PostRequestBuilder
            // An edit is a PUT on the booking's path. A new booking is a POST.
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

            Network.request(request)
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        try {

                            // Numeric codes are turned into text so one when covers both forms,
                            // for example 200 into "200". Text codes are kept as they are.
                            val statusCode = response["statusCode"].let { if (it is Int || it is Double) it.toString() else it } as String

                            when (statusCode) {

                                "200" -> {
                                    val booking = Gson().fromJson(response.getJSONObject("booking").toString(), Booking::class.java)

                                    Utils.loge("CommandFragment", "Course reçue : $booking")

                                    val bookingId = booking.id.toString()

                                    // Immediate order: the trip id is stored, the searching alert
                                    // starts, and the searching phase shows the trip card and
                                    // starts the check thread.
                                    if (mDateTime == 0L) {

                                        BaseActivity.mPreferences.edit().putString("current_trip", bookingId).apply()
                                        mDatabase?.updateTrip(bookingId)

                                        val bookingObj = TripList.Booking()
                                        if (booking.id != null) bookingObj.axygestId = booking.id.toString()
                                        AlertHelper.init(437649).start(MainApplication.instance!!.applicationContext, bookingObj, MainApplication.instance!!.applicationContext.getString(R.string.getting_a_taxi), true)
                                        setPanelPhase(PANEL_PHASE_SEARCHING_TAXI)

                                    } else {

                                        // Reservation: the local record is updated, a calendar
                                        // event added, the date reset and the panel returned to
                                        // actions, with a confirmation dialog using the server's
                                        // end message when it sent one.
                                        mDatabase?.updateBookingTrip(bookingId)

                                        Variables.BASE_ACTIVITY.addEnventIntoCalendar(mCalendarModel!!)

                                        mDateTime = 0L

                                        Utils.logw("CommandFragment", "resquestTrip() onResponse [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
                                        resetPanel()

                                        // Without a context the method returns here, skipping
                                        // reinitTripInterface and the trips broadcast.
                                        val ctx = context ?: return

                                        val builder = MaterialAlertDialogBuilder(ContextThemeWrapper(ctx, R.style.AlertDialogMaterialTheme))
                                        val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater? ?: return

                                        val view = inflater.inflate(R.layout.dialog_booking_created, null)
                                        val endMessage = view.findViewById<TextView>(R.id.order_end_message)
                                        val defMessage = getString(R.string.booking_saved_desc, getString(R.string.app_name))
                                        val message = Variables.SPE.messageEndBooking
                                        Utils.loge("BaseActivity", "message : $message")
                                        endMessage.text = if (message != null) message else defMessage

                                        builder.setView(view)
                                        val dialog = builder.create()
                                        dialog.show()
                                        dialog.setCancelable(false)
                                        val button = view.findViewById<Button>(R.id.button_action)
                                        button.setOnClickListener { dialog.dismiss() }
                                    }

                                    reinitTripInterface()

                                    // Other screens are told the trip list changed. The broadcast
                                    // goes through the companion's current fragment.
                                    Intent().apply {
                                        action = "com.welremex.tessa.taxi_toulon.updateCTrips"
                                        instance.activity?.sendBroadcast(this)
                                    }
                                }
                                "400.10", "400.11" -> {
                                    // Every rejection code below resets the booking through
                                    // bookingErrorHappend and shows its own message. 401 instead
                                    // logs the user out.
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

                            // Runs after every status code handled without a JSON error.
                            goneProgressBar()


                        } catch (e: JSONException) {

                            bookingErrorHappend()
                            showErrorToast(getString(R.string.error_try_later))
                        }
                    }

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

    /**
     * Undoes a failed booking: the local record is deleted with the same id rule as in
     * resquestTrip (null for immediate, "-1" for reservation), the state returns to 0, alerts are
     * cancelled and the panel goes back to actions.
     */
    private fun bookingErrorHappend() {
        goneProgressBar()
        if (mDateTime == 0L) {
            mDatabase?.deleteCurrentTrip(null)
        } else {
            mDatabase?.deleteCurrentTrip("-1")
        }
        mOrderingState = 0
        AlertHelper.get().cancelAll()
        BaseActivity.mPreferences.edit().putInt("app_state", mOrderingState).apply()
        clearTaxiAndResetPanel()
    }

    /**
     * First sight of the taxi: state 4 and the found phase are stored, the green header shows, the
     * panel collapses and the route lines are cleared.
     */
    private fun setFoundTaxi() {
        mTaxiFound = true
        mOrderingState = 4
        PANEL_CURRENT_PHASE = PANEL_PHASE_FOUND_TAXI
        BaseActivity.mPreferences.edit().putInt("app_state", mOrderingState).apply()
        view!!.findViewById<LinearLayout>(R.id.bottomsheet_taxi_head_green)?.visibility = View.VISIBLE
        hideOrderLayout(false)
        view!!.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.panelState =
            SlidingUpPanelLayout.PanelState.COLLAPSED
        clearPolylines()
    }

    fun taxiFound(taxiModel: TaxiModel) {
        // Posted to the main thread, since the trip-state answer may arrive elsewhere.
        runOnUI {

            if (!mTaxiFound) {
                setFoundTaxi()
                rippleEffect()
            }
            setTaxiInformations(taxiModel)

            taxiModel.description?.let {
                view!!.findViewById<TextView>(R.id.libelle_found)?.text = it
            }

            when (taxiModel.state) {
                // States 5 to 7 show the ETA. An empty ETA reads "...", while "0" or "1" take the
                // singular unit.
                5, 6, 7 -> {
                    view!!.findViewById<TextView>(R.id.eta_taxi)?.text = taxiModel.eta
                    view!!.findViewById<TextView>(R.id.eta_taxi)?.visibility = View.VISIBLE
                    view!!.findViewById<TextView>(R.id.eta_taxi_lib_mins)?.visibility = View.VISIBLE

                    if (taxiModel.eta == null || taxiModel.eta == "")
                    {
                        view!!.findViewById<TextView>(R.id.eta_taxi)?.text = "..."
                        view!!.findViewById<TextView>(R.id.eta_taxi_lib_mins)?.text = getString(R.string.mins)
                    }
                    else if (taxiModel.eta == "1" || taxiModel.eta == "0") {
                        view!!.findViewById<TextView>(R.id.eta_taxi_lib_mins)?.text = getString(R.string.min)
                    } else {
                        view!!.findViewById<TextView>(R.id.eta_taxi_lib_mins)?.text = getString(R.string.mins)
                    }

                    // Cancel and end buttons are only switched in the searching and found phases.
                    if (PANEL_CURRENT_PHASE == PANEL_PHASE_SEARCHING_TAXI || PANEL_CURRENT_PHASE == PANEL_PHASE_FOUND_TAXI) {
                        view!!.findViewById<LinearLayout>(R.id.bottomsheet_taxi_cancel)?.visibility = View.VISIBLE
                        view!!.findViewById<LinearLayout>(R.id.bottomsheet_taxi_end)?.visibility = View.GONE
                    }
                }

                8 -> {
                    view!!.findViewById<TextView>(R.id.eta_taxi)?.visibility = View.GONE
                    view!!.findViewById<TextView>(R.id.eta_taxi_lib_mins)?.visibility = View.GONE
                    if (PANEL_CURRENT_PHASE == PANEL_PHASE_SEARCHING_TAXI || PANEL_CURRENT_PHASE == PANEL_PHASE_FOUND_TAXI) {
                        view!!.findViewById<LinearLayout>(R.id.bottomsheet_taxi_cancel)?.visibility = View.VISIBLE
                        view!!.findViewById<LinearLayout>(R.id.bottomsheet_taxi_end)?.visibility = View.GONE
                    }
                }

                // State 9 means the passenger is on board: state 5 is stored, and the end button
                // replaces the cancel button.
                9 -> {
                    view!!.findViewById<TextView>(R.id.eta_taxi)?.visibility = View.GONE
                    view!!.findViewById<TextView>(R.id.eta_taxi_lib_mins)?.visibility = View.GONE
                    mOrderingState = 5
                    BaseActivity.mPreferences.edit().putInt("app_state", mOrderingState).apply()
                    if (PANEL_CURRENT_PHASE == PANEL_PHASE_SEARCHING_TAXI || PANEL_CURRENT_PHASE == PANEL_PHASE_FOUND_TAXI) {
                        view!!.findViewById<LinearLayout>(R.id.bottomsheet_taxi_cancel)?.visibility = View.GONE
                        view!!.findViewById<LinearLayout>(R.id.bottomsheet_taxi_end)?.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    private fun setTaxiInformations(taxiModel: TaxiModel) {
        //Ajout des infos du taxi
        if (taxiModel.brand != null && taxiModel.color != null) {
            var infos = taxiModel.brand

            taxiModel.model?.let {
                infos += " $it"
            }

            infos += " ${taxiModel.color}"
            view!!.findViewById<TextView>(R.id.taxi_infos)?.visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.taxi_infos)?.text = infos
        } else {
            view!!.findViewById<TextView>(R.id.taxi_infos)?.setText(R.string.vehicle_infos_unkown)
        }
    }

    fun orderAgainUI(later: Boolean) {
        if (later) {
            setPanelPhase(PANEL_PHASE_RESA)
            mToolbar?.setTitle(getString(R.string.toolbar_action2))
        } else {
            setPanelPhase(PANEL_PHASE_COMMANDE)
            mToolbar?.setTitle(getString(R.string.toolbar_action1))
        }
    }

    fun orderUpdateUI() {
        // Must be set before setPanelPhase, so the reservation branch keeps the booking's date
        // instead of opening the date dialog. setDataFromTripModel must follow, since it reads the
        // same flag.
        mIsAnUpdate = true
        setPanelPhase(PANEL_PHASE_RESA)
        mToolbar?.setTitle(getString(R.string.toolbar_action2))
    }

    /**
     * Fills the form from an existing booking: date and id when editing, departure and destination
     * with addresses from reverse geocoding, passengers, vehicle, constraints and comment.
     */
    fun setDataFromTripModel(tripModel: TripList.Booking) {

        animateDrawerIconToBackIcon(true)
        if (mIsAnUpdate) {
            mUpdateId = tripModel.id.toString()
            // A booking without a timestamp takes now.
            var date =
                if (tripModel.timestamp == null) Calendar.getInstance().timeInMillis else tripModel.timestamp!!
            mDate?.text = Utils.timeToStrDate(date)
            mDateTime = date
        }

        val placeModelDep = PlaceModel()
        placeModelDep.number = tripModel.number

        // Without departure coordinates no start marker is placed, and the start place only
        // carries the street number.
        if (tripModel.departureLatitude == null || tripModel.departureLongitude == null) {
        } else {
            placeModelDep.latitude = tripModel.departureLatitude
            placeModelDep.longitude = tripModel.departureLongitude
            placeModelDep.placeId = tripModel.departurePlaceId

            val ad = Utils.getAddressFromLatLng(
                MainApplication.instance,
                placeModelDep.latitude,
                placeModelDep.longitude
            )
            if (ad != null) {
                placeModelDep.zipCode = ad.zipCode
                placeModelDep.street = ad.street
                placeModelDep.city = ad.city
            }
            setStartMarker(placeModelDep)
        }
        setStartPlace(placeModelDep, false)
        val placeModelArr = PlaceModel()

        // Without destination coordinates the price is hidden. Otherwise the destination is placed
        // and priced.
        if (tripModel.destinationLatitude == null || tripModel.destinationLongitude == null) {
            hidePrice()
        } else {
            placeModelArr.latitude = tripModel.destinationLatitude
            placeModelArr.longitude = tripModel.destinationLongitude
            placeModelArr.street = tripModel.destination
            placeModelArr.placeId = tripModel.destinationPlaceId
            val ad = Utils.getAddressFromLatLng(
                MainApplication.instance,
                placeModelArr.latitude,
                placeModelArr.longitude
            )

            if (ad != null) {
                placeModelArr.zipCode = ad.zipCode
                placeModelArr.number = ad.number
                placeModelArr.city = ad.city
            }
            mSearchbar?.setEndPlace(placeModelArr)
            setEndMarker(placeModelArr, false)
            showPrice(true)
        }
        var spePassenger: Spe.Value? = null
        var speciVehicule: Spe.Value? = null

        // Each id is tried against the passenger and vehicle lists, and the last match of each
        // kind is kept. Ids that do not parse are skipped.
        for (specifId in tripModel.arraySpecificIds) {
            Utils.logd("CommandFragment", "arraySpecificIds = $specifId")
            if (specifId == "") {
                continue
            }
            try {
                val spPassenger = Utils.getPassengerSpeFromId(specifId.toInt())
                if (spPassenger != null) {
                    spePassenger = spPassenger
                }
                val spVehicule = Utils.getVehicleSpeFromId(specifId.toInt())
                if (spVehicule != null) {
                    speciVehicule = spVehicule
                }
                Utils.getInitialPaymentSpeFromId(specifId.toInt())
            } catch (e : Exception) {
                Utils.loge("CommandFragment", "Impossible de caster l'id de la spécificité en int")
            }
        }
        if (spePassenger != null) {
            Utils.logd("CommandFragment", "spePassenger = " + spePassenger.label)
            view!!.findViewById<MaterialTextView>(R.id.text_passengers)?.visibility = View.VISIBLE
            specifPassengers = spePassenger
            setPassengers(spePassenger.label)
        } else setDefaultPassengers()
        if (speciVehicule != null) {
            Utils.logd("CommandFragment", "speVehicle = " + speciVehicule.label)
            selectVehicleType(speciVehicule.id)
        } else selectVehicleType(null)

        // Constraints are rebuilt from CONTRAINT_MAP with its current checked flags.
        view!!.findViewById<RecyclerView>(R.id.recycler_constraints)?.adapter = null
        view!!.findViewById<RecyclerView>(R.id.recycler_constraints)?.layoutManager = null
        addConstraints()

        val msg = tripModel.message
        if (msg != null) {
            view!!.findViewById<AppCompatEditText>(R.id.comment).setText(msg)
        }

    }

    /**
     * Clears a finished or cancelled trip: local record, state 0, current_trip, alerts, then the
     * actions phase.
     */
    private fun finishTrip() {
        mDatabase?.deleteCurrentTrip(BaseActivity.mPreferences.getString("current_trip", null))
        goneProgressBar()
        mOrderingState = 0
        BaseActivity.mPreferences.edit().putString("current_trip", "")
            .putInt("app_state", mOrderingState).apply()
        AlertHelper.get().cancelAll()
        clearTaxiAndResetPanel()
    }

    /**
     * The id is kept in last_trip before clearing, so the end-of-trip dialog can refer to it.
     */
    internal fun cancelTrip() {
        BaseActivity.mPreferences.edit()
            .putString("last_trip", BaseActivity.mPreferences.getString("current_trip", "")).apply()
        finishTrip()
    }

    private fun endTrip() {
        // A trip ended by the user is recorded under man_term_trip before clearing.
        BaseActivity.mPreferences.edit()
            .putString("man_term_trip", BaseActivity.mPreferences.getString("current_trip", "")).apply()
        finishTrip()
    }

    private fun rippleEffect() {
        // Circular reveal centred on the left edge, at half the view's height
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Each lookup returns early if the view is missing.
            val centerY = (view!!.findViewById<LinearLayout>(R.id.bottomsheet_taxi_head_green)?.height ?: return) / 2
            val revealWidth = view!!.findViewById<LinearLayout>(R.id.bottomsheet_taxi_head_green)?.width ?: return //distance de la fin de l'anim en x
            // the max value to animate
            val endRadius = maxOf(revealWidth, view!!.findViewById<LinearLayout>(R.id.bottomsheet_taxi_head_green)?.height ?: return)
                .toFloat()
            // create the animator for this view (the start radius is zero)
            val anim = ViewAnimationUtils.createCircularReveal(
                view!!.findViewById(R.id.bottomsheet_taxi_head_green),
                0,
                centerY,
                0f,
                endRadius
            )

            view!!.findViewById<LinearLayout>(R.id.bottomsheet_taxi_head_green)?.visibility = View.VISIBLE

            // hide the progress view when the animation is done
            anim.start()
            anim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    view!!.findViewById<RelativeLayout>(R.id.bottomsheet_taxi_progress)?.visibility =
                        View.GONE
                }
            })
        } else {
            view!!.findViewById<LinearLayout>(R.id.bottomsheet_taxi_head_green)?.visibility =
                View.VISIBLE
            view!!.findViewById<RelativeLayout>(R.id.bottomsheet_taxi_progress)?.visibility =
                View.GONE
        }
    }

    /**
     * The "now" button resumes a pending trip when there is one: state 4 or 5 opens the found
     * phase, state 3 the searching phase. Otherwise it starts an immediate order when a departure
     * is known, and does nothing when the departure is empty. The "later" button goes through
     * onScheduleLaterClick.
     */
    private fun bottomSheetActions(view: View) {
        val now = view.findViewById<View>(R.id.button_commander_now)
        val resa = view.findViewById<View>(R.id.button_commander_resa)

        now.setOnClickListener {
            when {
                mOrderingState == 4 || mOrderingState == 5 ->
                {
                    Utils.logw("CommandFragment", "bottomSheetActions() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
                    setPanelPhase(PANEL_PHASE_FOUND_TAXI)
                    animateDrawerIconToBackIcon(true)
                }

                mOrderingState == 3 -> {
                    setPanelPhase(PANEL_PHASE_SEARCHING_TAXI)
                    animateDrawerIconToBackIcon(true)
                }
                mSearchbar?.isDepartEmpty() == false -> {
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Main")
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Commande pour tout de suite")
                    mFirebaseAnalytics?.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)

                    setPanelPhase(PANEL_PHASE_COMMANDE)
                    animateDrawerIconToBackIcon(true)
                    mToolbar?.setTitle(getString(R.string.toolbar_action1))
                    mToolbar?.setBackOnClickListener { collapsePanelOnClick(this, it) }
                }
            }
        }
        resa.setOnClickListener { onScheduleLaterClick(this, it) }
    }

    /**
     * showPoi false, as used when loading a booking, skips the POI search and availability
     * request. They also only run in the order phases.
     */
    private fun setStartPlace(placeModel: PlaceModel?, showPoi: Boolean = true) {
        if (mSearchbar != null) mSearchbar!!.setStartPlace(placeModel)
        if (showPoi) {
            if (PANEL_CURRENT_PHASE == PANEL_PHASE_COMMANDE || PANEL_CURRENT_PHASE == PANEL_PHASE_RESA) {
                SearchPoi(this, placeModel)
                getAvailable(if (placeModel != null) placeModel.latLng else null)
            }
        }
    }

    /**
     * Drives the drawer toggle's slide value from 0 to 1 or back over 500ms, turning the menu icon
     * into an arrow and back. Home-as-up is only enabled when going to the arrow.
     */
    private fun animateDrawerIconToBackIcon(toBack: Boolean) {
        val valueAnimator: ValueAnimator = if (toBack) {
            ValueAnimator.ofFloat(0f, 1f).also {
                if (Variables.BASE_ACTIVITY.supportActionBar != null) Variables.BASE_ACTIVITY.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            }
        } else {
            ValueAnimator.ofFloat(1f, 0f)
        }
        valueAnimator.addUpdateListener { animator: ValueAnimator -> BaseActivity.drawerToggle.onDrawerSlide(BaseActivity.mDrawerLayout, animator.animatedValue as Float) }
        valueAnimator.interpolator = DecelerateInterpolator()
        valueAnimator.duration = 500
        valueAnimator.start()
    }

    fun setSearchBarFromPlaceModel(placeModel: PlaceModel, isFrom: Boolean) {
        // The address is resolved from the place and delivered to listenerFrom or listenerTo.
        if (isFrom) getAddressFromPlace(mFragment?.context, placeModel, listenerFrom) else getAddressFromPlace(mFragment?.context, placeModel, listenerTo)
    }

    /**
     * A null id does nothing. The place is fetched in the current autocomplete session, and the
     * session token is cleared once the fetch succeeds or fails with an ApiException.
     */
    fun setSearchBarFromPlaceId(placeId: String?, isFrom: Boolean) {
        if (placeId == null) return
        // Will be doing a FetchPlaceRequest
        val placeFields = listOf(
            Place.Field.ID,
            Place.Field.NAME,
            Place.Field.TYPES,
            Place.Field.LAT_LNG,
            Place.Field.ADDRESS,
        )

        loge("CommandFragment", "placeId = $placeId")
        val request = FetchPlaceRequest.builder(placeId, placeFields)
            .setSessionToken(sessionToken)
            .build()
        if (placesClient != null) placesClient!!.fetchPlace(request)
            ?.addOnSuccessListener { fetchPlaceResponse: FetchPlaceResponse ->
                try {
                    val place = fetchPlaceResponse.place
                    val name = place.name!!
                    logd("CommandFragment", "Place found: $name")
                    val placeLatLng = place.latLng
                    val placeModel = PlaceModel()
                    // The place is forwarded only when types and coordinates are present. A point
                    // of interest also keeps its name.
                    if (place.types != null) {
                        for (j in place.types!!.indices) if (place.types!![j] === Place.Type.POINT_OF_INTEREST) {
                            placeModel.name = place.name
                            placeModel.isPOI = true
                        }
                        if (placeLatLng != null) {
                            placeModel.placeId = place.id
                            placeModel.latitude = placeLatLng.latitude
                            placeModel.longitude = placeLatLng.longitude
                            logd("CommandFragment", "Place after fetch: $placeModel")
                            if (isFrom) getAddressFromPlace(mFragment?.context, placeModel, listenerFrom) else getAddressFromPlace(mFragment?.context, placeModel, listenerTo)
                        }
                    }
                } catch (e: RuntimeException) {
                    loge("CommandFragment", "Une erreur est survenue lors de la récupération de l'adresse : " + e.message)
                } finally {
                    sessionToken = null
                    loge("CommandFragment", "Fin de la session, sessionToken mis à null")
                }
            }
            ?.addOnFailureListener { e: Exception ->
                if (e is ApiException) {
                    val statusCode = e.statusCode
                    loge("CommandFragment", "Place not found: " + e.message + " - Status code = " + statusCode)
                    try {
                        // Falls back to a Toast when no snackbar can be shown.
                        SnackBar(requireActivity().findViewById<View>(android.R.id.content)).show(getString(R.string.error_req), Snackbar.LENGTH_LONG)
                    } catch (ex: Exception) {
                        Toast.makeText(context, getString(R.string.error_req), Toast.LENGTH_LONG).show()
                    }
                    loge("CommandFragment", "Fin de la session, sessionToken mis à null")
                    sessionToken = null
                }
            }
    }

    /**
     * Replaces any previous start marker. Before the map is ready the marker stays null. The place
     * id goes into the tag for the price estimate.
     */
    private fun setStartMarker(placeModel: PlaceModel?, draggable: Boolean = false) {
        if (placeModel == null) return
        val placeId = placeModel.placeId
        loge("CommandFragment", "setStartMarker | PlaceId = $placeId")
        val start = MarkerOptions()
            .position(placeModel.latLng)
        start.draggable(draggable)
        start.icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_marker_green))
        if (mStartMarker != null) {
            mStartMarker!!.remove()
            mStartMarker = null
        }
        start.title(requireContext().getString(R.string.start))
        if (mMap != null) mStartMarker = mMap!!.addMarker(start)
        if (placeId != null && mStartMarker != null) mStartMarker!!.tag = placeId
    }

    private fun setEndMarker(placeModel: PlaceModel?, draggable: Boolean) {
        if (placeModel == null) return
        val placeId = placeModel.placeId
        loge("CommandFragment", "setEndMarker | PlaceId = $placeId")
        val end = MarkerOptions()
            .position(placeModel.latLng)
        end.draggable(draggable)
        end.icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_marker_red))
        if (mEndMarker != null) {
            mEndMarker!!.remove()
            mEndMarker = null
        }
        end.title(requireContext().getString(R.string.dest))
        if (mMap != null) mEndMarker = mMap!!.addMarker(end)
        if (placeId != null && mEndMarker != null) mEndMarker!!.tag = placeId
        // The destination is shown only in the order phases. In other phases it stays on the map
        // transparent.
        if (mEndMarker != null) mEndMarker!!.alpha = if (PANEL_CURRENT_PHASE == PANEL_PHASE_COMMANDE || PANEL_CURRENT_PHASE == PANEL_PHASE_RESA) 1f else 0f
    }

    /***************************  ADD FAVORITE PLACE *  */
    fun addFavoriteWith(model: PlaceModel?) {
        logi("CommandFragment", "add favorite With placeModel : $model")
        if (model == null) return
        // An empty street falls back to the place name. AddFavoriteWithListener handles the
        // answer.
        val street = if (model.street == "") model.name else model.street
        val body = Network.Builder.post(URL.FAVORITES)
            .setTag(UrlTag.FAVORITES)
            .setContentType("multipart/form-data")
            .addHeaders("Authorization", "Basic " + Network.authStr)
            .addBodyParameter("placeId", model.placeId)
            .addBodyParameter("name", "" + model.givenName)
            .addBodyParameter("number", "" + model.number)
            .addBodyParameter("street", "" + street)
            .addBodyParameter("city", "" + model.city)
            .addBodyParameter("zipcode", "" + model.zipCode)
            .addBodyParameter("latitude", "" + model.latitude)
            .addBodyParameter("longitude", "" + model.longitude)
        Network.request(body).getAsJSONObject(AddFavoriteWithListener(model, this))
    }

    /********   Affichage d'un tarif estimé   */
    private fun showPrice(updateDirection: Boolean = false, updateTime: Boolean = false) {
        if (PANEL_CURRENT_PHASE != PANEL_PHASE_COMMANDE && PANEL_CURRENT_PHASE != PANEL_PHASE_RESA) return
        val priceLoadingPb = requireView().findViewById<ProgressBar>(R.id.price_loader)
        if (priceLoadingPb != null) priceLoadingPb.visibility = if (Variables.SPE.settings.estimatePrice) View.VISIBLE else View.GONE
        val priceContainerView = requireView().findViewById<LinearLayout>(R.id.price_container)
        if (priceContainerView != null) priceContainerView.visibility = View.GONE
        val time = if (mDateTime == 0L) Date().time else mDateTime
        val startMarkerPlaceId = if (mStartMarker != null && mStartMarker!!.tag != null) mStartMarker!!.tag.toString() else null
        val endMarkerPlaceId = if (mEndMarker != null && mEndMarker!!.tag != null) mEndMarker!!.tag.toString() else null
        logw("CommandFragment", "estimate price | start PlaceId = $startMarkerPlaceId - end PlaceId = $endMarkerPlaceId - time = $time")
        val body = EstimatePriceRequest(
            mStartMarker!!.position.latitude,
            mStartMarker!!.position.longitude,
            startMarkerPlaceId,
            mEndMarker!!.position.latitude,
            mEndMarker!!.position.longitude,
            endMarkerPlaceId,
            Utils.getTimeISO8601(time)
        )
        thread(block = ShowPriceTask(body, this, updateDirection, time, updateTime))
    }

    fun hidePrice() {
        requireView().findViewById<LinearLayout?>(R.id.price_container)?.visibility = View.GONE
        // The panel only shrinks in the order phases, where its height is computed.
        if (PANEL_CURRENT_PHASE == PANEL_PHASE_COMMANDE || PANEL_CURRENT_PHASE == PANEL_PHASE_RESA) refreshPanelHeight()
    }

    /**
     * Fades the toolbar title up 16dp, then hideToolbarTitle(fragment) swaps in the found-taxi
     * text. The status line under it hides.
     */
    private fun hideToolbarTitle() {
        mToolbar!!.title.animate()
            .setStartDelay(150)
            .alpha(0f)
            .y(Utils.convertDpToPixel(-16, Variables.BASE_ACTIVITY))
            .setDuration(300)
            .setInterpolator(BaseActivity.interpolatorOut)
            .withEndAction { hideToolbarTitle(this) }
            .start()
        if (mTaxiFound) {
            requireView().findViewById<TextView?>(R.id.libelle_found)?.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.libelle_found).animate()
                .y(Utils.convertDpToPixel(-16, Variables.BASE_ACTIVITY))
                .setDuration(300)
                .setInterpolator(BaseActivity.interpolatorOut)
                .start()
        } else {
            mLibelle?.visibility = View.GONE
            mLibelle!!.animate()
                .y(Utils.convertDpToPixel(-16, Variables.BASE_ACTIVITY))
                .setDuration(300)
                .setInterpolator(BaseActivity.interpolatorOut)
                .start()
        }
    }

    /**
     * Drops the title to +16dp instantly, then animates it back to 0 while fading in.
     */
    private fun hideToolbarTitle(fragment: CommandFragment) {
        mToolbar?.let {
            fragment.requireView().findViewById<TextView>(R.id.libelle_found).apply {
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
     * Reverse of hideToolbarTitle: the title fades down, takes the trip title, jumps above, fades
     * back in, and the status line returns at its own offset (0 for libelle_found, 25dp for
     * mLibelle).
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

    private fun newCameraCenter(isFrom: Boolean = false, placeModel: PlaceModel? = null) {
        logw("CommandFragment", "newCameraCenter - isFrom = $isFrom - placeModel = $placeModel")
        // Actions phase: centre on the given place at default zoom, or nothing when no place is
        // given.
        val cu: CameraUpdate? = if (PANEL_CURRENT_PHASE == PANEL_PHASE_ACTIONS) {
            val target = placeModel?.getLatLng()

            target?.let {
                val cameraPosition = CameraPosition.Builder()
                    .target(target)
                    .zoom(Variables.DEFAULT_MAP_ZOOM)
                    .build()
                CameraUpdateFactory.newCameraPosition(cameraPosition)
            }
        } else {
            val size = Utils.screenSize(Variables.BASE_ACTIVITY!!)
            val h = size!!.y * 0.42

            // Other phases need a start marker. Without one the camera stays where it is.
            if (mStartMarker == null) return

            if (mEndMarker != null || mTaxiMarker != null) {
                val boundsBuilder = LatLngBounds.Builder()

                // While on board (state 5) the start marker is hidden and left out of the bounds.
                // Once the taxi is found (state 4) the destination is hidden and left out too.
                if (mOrderingState != 5) {
                    if (mStartMarker?.alpha != 1f) mStartMarker?.alpha = 1f
                    boundsBuilder.include(mStartMarker!!.position)
                } else {
                    if (mStartMarker?.alpha != 0f) mStartMarker?.alpha = 0f
                }

                if (mEndMarker != null && mOrderingState != 4) {
                    if (mEndMarker?.alpha != 1f) mEndMarker?.alpha = 1f
                    boundsBuilder.include(mEndMarker!!.position)
                } else {
                    if (mEndMarker?.alpha != 0f) mEndMarker?.alpha = 0f
                }

                if (mTaxiMarker != null && mTaxiMarker!!.latitude != null && mTaxiMarker!!.longitude != null) {
                    boundsBuilder.include(
                        LatLng(
                            mTaxiMarker!!.latitude!!,
                            mTaxiMarker!!.longitude!!
                        )
                    )
                }

                // Anchored, the bottom padding is 42% of the screen height, for example 840px on a
                // 2000px screen, with a 140dp top. Otherwise the bottom is the panel height, with
                // a 140dp top when the expanded search shows, 82 with the search bar, and 80
                // otherwise.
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
                // A start marker alone is centred at default zoom with the same padding rules.
                val cameraPosition = CameraPosition.Builder()
                    .target(mStartMarker!!.position)
                    .zoom(Variables.DEFAULT_MAP_ZOOM)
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

        // A 1000ms animation, with CameraCancelCallback told whether a departure triggered it.
        if (cu != null && mMap != null) mMap!!.animateCamera(cu, 1000, CameraCancelCallback(isFrom, this@CommandFragment))
    }

    fun clearPolylines() {
        MapUtils.clearDirection()
        MapUtils.clearSource()
        MapUtils.clearDest()
    }

    private fun dp2px(dp: Double): Int {
        // Rounded to the nearest pixel. For example, 50dp at density 2.625 gives 131.25 + 0.5,
        // stored as 131.
        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }

    @SuppressLint("MissingPermission")
    override fun onMapReady(googleMap: GoogleMap) {

        logd(TAG, "onMapReady()")

        mMap = googleMap
        MapUtils.map = googleMap
        // Without location permission setMyLocation does nothing.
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

        // Logged out the map is padded for the shorter panel. Logged in, only the actions phase
        // sets the 88dp padding here.
        if (!IS_LOGGED_IN) setMapPadding(0, 24, 0, dp2px(84.0))
        else {
            if(PANEL_CURRENT_PHASE == PANEL_PHASE_ACTIONS) {
                setMapPadding(0, 88, 0, dp2px(88.0))
            }
        }

        val lastLat = BaseActivity.mPreferences.getDouble(MY_LOCATION.LAST_POS_LAT, 0.0)
        val lastLng = BaseActivity.mPreferences.getDouble(MY_LOCATION.LAST_POS_LNG, 0.0)
        val lastLocation = LatLng(lastLat, lastLng)

        // A stored 0,0 means no saved position, and the map then opens at zoom 6 on 0,0.
        val cameraPosition = if(lastLat != 0.0 && lastLng != 0.0) {
            CameraPosition.Builder()
                .target(lastLocation)
                .zoom(Variables.DEFAULT_MAP_ZOOM)
                .build()
        }
        else {
            CameraPosition.Builder()
                .target(lastLocation)
                .zoom(6F)
                .build()
        }

        mMap?.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))

        // Only the actions phase shows radar taxis.
        if(PANEL_CURRENT_PHASE == PANEL_PHASE_ACTIONS) {
            runRadarThread()
        }

        mMap?.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDragStart(marker: Marker) {

                // Markers are recognised by title. A drag clears the matching search field until
                // its new address arrives.
                if(mStartMarker != null && marker.title == mStartMarker?.title) {
                    mSearchbar?.resetStartPlace()
                }

                if(mEndMarker != null && marker.title == mEndMarker?.title) {
                    mSearchbar?.resetEndPlace()
                }
            }

            override fun onMarkerDrag(marker: Marker) {
            }

            // The dropped position is reverse geocoded. TEXT_EDIT_FROM tells the receiver which
            // field to fill, and pointOnMap makes it move the marker and refresh the price.
            override fun onMarkerDragEnd(marker: Marker) {
                var intent = Intent()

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

      // When both permissions are missing only FAB_POSITION_CLICKED is raised. Otherwise the GPS
      // check may move the camera to the user.
      if (ActivityCompat.checkSelfPermission(BASE_ACTIVITY, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(BASE_ACTIVITY, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            FAB_POSITION_CLICKED = true
            logd(TAG, "FAB_POSITION_CLICKED = $FAB_POSITION_CLICKED")
        } else {
        checkGPS(BASE_ACTIVITY)
      }
    }

  private fun setMapStateListener() {
    // Needs both the map and the map fragment, so it can only run after onMapReady.
    CommandMapStateListener(this, mMap!!, mapFragment!!, BASE_ACTIVITY)
  }

  /**
   * Always resolves the departure. It uses the stored GPS fix when myLocationRequested, otherwise
   * the camera target under the crosshair. The answer goes to AddressResultReceiver.
   */
  fun startIntentService(needCameraCenter: Boolean? = false, myLocationRequested: Boolean = false) {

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

  fun updateCrosshair() {

    // Puts the crosshair back in place and fades its shadow.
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

            // A token is needed. When the check fails and the first refresh fails, one more plain
            // request is tried before giving up.
            if (!TokenRequest.accessTokenIsValid() && !TokenRequest.accesToken(true)) {
                if (!TokenRequest.accesToken()) {
                    loge(TAG, "Impossible de récupérer le token")
                    return@thread
                }
            }

            // The map projection may only be read on the main thread.
            activity?.runOnUiThread {

                loge(TAG, "RADAR")

                var mRadius: Int

                // Radius of the visible region: half its diagonal in metres (haversine, Earth radius in miles)
                val neLatLng = mMap!!.projection.visibleRegion.farRight
                val swLatLng = mMap!!.projection.visibleRegion.nearLeft
                val earthRadius = 3958.75
                val latDiff = Math.toRadians(swLatLng.latitude - neLatLng.latitude)
                val lngDiff = Math.toRadians(swLatLng.longitude - neLatLng.longitude)

                val a = Math.sin(latDiff / 2) * Math.sin(latDiff / 2) +
                        Math.cos(Math.toRadians(neLatLng.latitude)) * Math.cos(
                    Math.toRadians(
                        swLatLng
                            .latitude
                    )
                ) *
                        Math.sin(lngDiff / 2) * Math.sin(lngDiff / 2)
                val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
                val distance = c * earthRadius

                // For example, a visible diagonal of 5 miles gives 5 × 1609 / 2 = 4022 metres.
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
                      // RadarResponseListener handles the coverage panel and the taxi markers; the
                      // steps below are this request's own.
                      private val radarResponseListener = RadarResponseListener(inCommand, this@CommandFragment)

                      override fun onResponse(response: Response?, radar: JSONArray?) {
                        if (response != null) radarResponseListener.onResponse(response, radar)
                        try {
                          // A successful radar answer is followed by the availability request for
                          // the camera target.
                          if (response?.code == 200) {

                            Handler(Looper.getMainLooper()).post {
                              getAvailable(mMap?.cameraPosition?.target)
                            }

                          } else {
                            logw(TAG, "Impossible d'obtenir un radar")
                          }
                        } catch (e: Exception) {
                          e.printStackTrace()
                        }
                      }


                        override fun onError(anError: ANError?) {
                            if (anError != null) radarResponseListener.onError(anError)
                            loge(TAG, anError?.errorDetail.toString())
                        }
                    }
                )
            }
        }
    }

    private fun getAvailable(latLng: LatLng?) {

        // No request is made when multi-group is off (or the specifics, which sign-in loads, are
        // not there yet) or when no position is given.
        if (SPE.settings?.multiGroups != true) {
            return
        }

        if(latLng == null) return

        AvailableRequest.getAvailable(
            latLng,
            object : OkHttpResponseAndJSONArrayRequestListener {
                // AvailableResponseListener rebuilds the payment choices; the POI markers below are
                // this request's own.
                private val availableResponseListener = AvailableResponseListener(latLng, this@CommandFragment)

                override fun onResponse(response: Response?, available: JSONArray?) {
                    if (response != null) availableResponseListener.onResponse(response, available)

                    if (response?.code == 200) {

                        // No vehicle group around the point removes the POI markers. Otherwise
                        // they are added on the main thread.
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
                    availableResponseListener.onError(anError)
                    loge(TAG, anError.errorDetail.toString())
                }
            }
        )
    }


  /**
   * Shows the no-coverage panel in place of the order actions. Posted, so it may be called off the
   * main thread.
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
   * Left, top and right are given in dp and converted here. Bottom is already in pixels. Each side
   * gets 4dp more, so a top of 88 becomes dp2px(92.0).
   */
  private fun setMapPadding(left: Int, top: Int, right: Int, bottom: Int) {
    mMap?.setPadding(
      dp2px(left+4.0),
      dp2px(top+4.0),
      dp2px(right+4.0),
      bottom + dp2px(4.0)
    )
  }

    /**
     * Showing the crosshair turns location on, pads the map, centres on the old departure and
     * removes its marker, because the crosshair now marks the departure. Hiding it brings back a
     * start marker from the search bar's place and shows the destination.
     */
    private fun setCrosshairVisible(visible: Boolean) {
        if (visible) {
            if (mMap != null) {
                setMyLocation(true)
                setMapPadding(0, 88, 0, dp2px(88.0))
                if (mStartMarker != null) {
                    val mapPositionBuilder: CameraPosition.Builder = CameraPosition.Builder()
                    val cameraPosition = mapPositionBuilder
                        .target(mStartMarker!!.position)
                        .zoom(Variables.DEFAULT_MAP_ZOOM)
                        .build()
                    mMap?.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
                }
            }
            if (mStartMarker != null) {
                mStartMarker!!.remove()
                mStartMarker = null
            }
            if (mEndMarker != null) {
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
            setStartMarker(mSearchbar?.startPlace)
        }
    }

    /**
     * With an empty field, a departure search returns to the actions phase and a destination
     * search drops its marker. The search then closes and ends the session.
     */
    fun closeAddressSearch() {
        val isEmpty: Boolean =
            if (mAddressEditText != null && mAddressEditText!!.text != null && mAddressEditText!!
            .text!!.isEmpty())
            true
            else
                false

        if (isEmpty) {
            if (IS_SEARCHING_FROM) {
                Utils.logw("CommandFragment", "closeAddressSearch() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
                setPanelPhase(PANEL_PHASE_ACTIONS)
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

    /**
     * The phase change is posted, so it happens after the caller returns.
     */
    fun resetPanel() {
        Utils.logw("CommandFragment", "resetPanel() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
        runOnUI {
            setPanelPhase(PANEL_PHASE_ACTIONS)
        }
    }

    /**
     * Removes the followed taxi's marker and returns to actions on the main thread.
     */
    fun clearTaxiAndResetPanel() {
        runOnUI {
            if (mTaxiMarker != null) {
                mTaxiMarker!!.marker?.remove()
                mTaxiMarker = null
            }
            Utils.logw("CommandFragment", "clearTaxiAndResetPanel() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
            setPanelPhase(PANEL_PHASE_ACTIONS)
        }
    }

    /**
     * The position is always saved. The camera only follows it in the actions phase, keeping the
     * current zoom.
     */
    fun setLocation(location: Location?) {
        if (location != null && mMap != null) {
            val place = LatLng(location.latitude, location.longitude)
            BaseActivity.mPreferences.edit().putDouble(Variables.MY_LOCATION.LAST_POS_LAT,
                location.latitude)
                .putDouble(Variables.MY_LOCATION.LAST_POS_LNG, location.longitude)
                .apply()
            if (PANEL_CURRENT_PHASE == PANEL_PHASE_ACTIONS) {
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

        // Only the found phase shows the followed taxi, and a 0,0 position is ignored.
        if(PANEL_CURRENT_PHASE != PANEL_PHASE_FOUND_TAXI)
            return

        if(lat != 0.0 && lng != 0.0) {
            with(mTaxiMarker){
                // The first usable position creates the marker with a random heading.
                if(this == null || this.marker == null || this.latitude == null || this.longitude == null) {
                    val options = MarkerOptions().position(LatLng(lat, lng))
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.taxi_test_6))
                        .title("Taxi")
                        .anchor(0.5f, 0.5f)

                    val bearing = MapUtils.getRandomBearing()
                    options.rotation(bearing)
                    mTaxiMarker = Taxi(taxiModel.taxi, lat, lng, "", System.currentTimeMillis()).apply {
                        startRotation = bearing
                    }

                    mTaxiMarker?.marker = mMap?.addMarker(options)

                } else {

                    val currentTime = System.currentTimeMillis()
                    Utils.loge("CommandFragment", "============ [MODE SUIVI] [Taxi ${this.cabId}] ============")
                    Utils.logd("CommandFragment", "old latitude = ${this.latitude} / new latitude = $lat")
                    Utils.logd("CommandFragment", "old longitude = ${this.longitude} / new longitude = $lng")

                    // The taxi is only animated when both coordinates changed and the speed since
                    // the last report is above 10 km/h. For example, 0.5 km in 60 s is 30 km/h, so
                    // it moves. The report time is updated either way.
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

                            if(!bearing.isNaN())
                                rotateMarker(this, bearing)
                        }
                    } else {
                        Utils.logw("CommandFragment", "La nouvelle localisation est identique à la précédente")
                    }
                    mTaxiMarker?.currentTime = currentTime
                }
            }

            // Recentred so the taxi stays inside the bounds.
            newCameraCenter()
        }
    }

    private fun addConstraints() {
        // Without an application context nothing is built. Columns are computed for cells of width
        // 110.
        val context = MainApplication.instance?.applicationContext ?: return
        val nbOfColumns = Utils.calculateNbOfColumns(context, 110)
        requireView().findViewById<RecyclerView?>(R.id.recycler_constraints)?.layoutManager = GridLayoutManager(context, nbOfColumns)

        if (Variables.SPE.CONTRAINT_MAP.isNullOrEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.recycler_constraints).visibility = View.GONE
        } else {
            requireView().findViewById<RecyclerView>(R.id.recycler_constraints).visibility = View.VISIBLE
            // The adapter gets a copy of the list. The Spe values inside are shared, so checking
            // one updates CONTRAINT_MAP.
            requireView().findViewById<RecyclerView?>(R.id.recycler_constraints)?.adapter =
                EditableConstraintAdapter(ArrayList(Variables.SPE.CONTRAINT_MAP.toList()), context)
        }
    }

    /**
     * Only the vehicle types listed in the specifics are shown, and then the server's default type
     * is selected.
     */
    private fun updateVehicles() {
        mTypeBerline?.visibility = if (Utils.getVehicleSpeFromId(SPE.ID.VEHICLE.BERLINE) == null) View.GONE else View.VISIBLE
        mTypeBreak?.visibility = if (Utils.getVehicleSpeFromId(SPE.ID.VEHICLE.BREAK) == null) View.GONE else View.VISIBLE
        mTypeMonospace?.visibility = if (Utils.getVehicleSpeFromId(SPE.ID.VEHICLE.MONOSPACE) == null) View.GONE else View.VISIBLE
        mTypeVan?.visibility = if (Utils.getVehicleSpeFromId(SPE.ID.VEHICLE.VAN) == null) View.GONE else View.VISIBLE
        mTypePmr?.visibility = if (Utils.getVehicleSpeFromId(SPE.ID.VEHICLE.PMR) == null) View.GONE else View.VISIBLE
        selectVehicleType(defaultVehicleOption())
    }

    /**
     * Rows follow the specifics. The account row is refreshed before the default is chosen,
     * because defaultMethodPayment reads its cached activation.
     */
    fun updatePayments() {
        mPaymentMethod?.visibility = if (showPaiementABord()) View.VISIBLE else View.GONE
        mPaymentEspeces?.visibility = if (showPaiementEspeces()) View.VISIBLE else View.GONE
        mPaymentCbOnBoard?.visibility = if (showPaiementCbOnboard()) View.VISIBLE else View.GONE
        mPaymentAmex?.visibility = if (showPaiementAmex()) View.VISIBLE else View.GONE
        mPaymentMethodCC?.visibility = if (showPaiementCbInApp()) View.VISIBLE else View.GONE
        updatePaiementEnCompte()
        selectDefaultPayment()
    }

    private fun updateDestHint() {
        // The hint tells whether a destination is required.
        if (Variables.SPE.settings.getDestinationRequired()) {
            mSearchbar?.setArriveeHint(getString(R.string.dest_address_req))
        } else {
            mSearchbar?.setArriveeHint(getString(R.string.dest_address))
        }
    }

    /**
     * Reconciles the radar answer with mTaxis: new cabs get a marker, known cabs move when faster
     * than 10 km/h, and cabs absent from the answer are removed. A null or empty answer removes
     * all of them. Every entry needs latitude, longitude, cabId and companyName.
     */
    @Throws(JSONException::class)
    fun putRadarMarkers(taxis: JSONArray?) {
        if (!mHaveToRequestRadar) return
        var matchingTaxi: Taxi?
        var needToBeAdded: Boolean
        val taxisRadar: MutableList<Taxi> = ArrayList()
        if (taxis != null && taxis.length() > 0) {
            var j = 0
            val taxiCount = taxis.length()
            while (j < taxiCount) {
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
                matchingTaxi = null
                for (i in mTaxis) {
                    // Matching uses Taxi's equality, and the last match in mTaxis is kept.
                    if (i == tmpTaxi) {
                        matchingTaxi = i
                        needToBeAdded = false
                    }
                }

                if (needToBeAdded) {
                    tmpTaxi.marker = if (mMap != null) mMap!!.addMarker(options) else null
                    tmpTaxi.startRotation = bearing
                    mTaxis.add(tmpTaxi)
                } else {
                    if (matchingTaxi != null && matchingTaxi.marker != null) {
                        if (matchingTaxi.latitude != null && matchingTaxi.longitude != null) {
                            val currentTime = System.currentTimeMillis()
                            // As in updateTaxiPos, a known cab moves only when both coordinates
                            // changed and its speed exceeds 10 km/h. Its time is refreshed either
                            // way.
                            if (matchingTaxi.latitude != latitude && matchingTaxi.longitude != longitude) {
                                val deltaTime: Long = currentTime - matchingTaxi.currentTime
                                val deltaTimeInHours: Double = Utils.convertMillisToHours(deltaTime)
                                val distance =
                                    MapUtils.getDistanceFromLatLonInKm(
                                        matchingTaxi.latitude!!,
                                        matchingTaxi.longitude!!,
                                        latitude,
                                        longitude
                                    )
                                val speed: Double = MapUtils.getSpeed(distance, deltaTimeInHours)
                                if (!(speed <= 10)) {
                                    val targetLoc = Location("finalPosition")
                                    targetLoc.setLatitude(latitude)
                                    targetLoc.setLongitude(longitude)
                                    val targetBearing = MapUtils.getBearing(
                                        LatLng(
                                            matchingTaxi.latitude!!,
                                            matchingTaxi.longitude!!
                                        ),
                                        LatLng(latitude, longitude)
                                    )
                                    moveVehicle(matchingTaxi, targetLoc)
                                    if (!java.lang.Float.isNaN(targetBearing)) rotateMarker(
                                        matchingTaxi, targetBearing
                                    )
                                }
                            }
                            matchingTaxi.currentTime = currentTime
                        }
                    }
                }
                j++
            }
        }
        val countTaxis = mTaxis.size
        // Backwards, since deleteTaxiRadar removes the taxi from mTaxis
        for (i in countTaxis - 1 downTo 0) {
            if (!taxisRadar.contains(mTaxis[i])) {
                deleteTaxiRadar(mTaxis[i])
            }
        }
    }

    /**
     * One move at a time per taxi: a call while isInMove is set is dropped. MoveVehicleRunnable
     * animates the marker on this Handler's looper.
     */
    private fun moveVehicle(currentTaxi: Taxi, finalPosition: Location, duration: Float = Variables.DURATION_ANIM_RADAR) {
        if (currentTaxi.isInMove) {
            Utils.logw("CommandFragment", "La précédente animation de mouvement n'est pas terminée")
            return
        }
        val currentMarker = currentTaxi.marker ?: return
        val currentLatitude = currentTaxi.latitude
        val currentLongitude = currentTaxi.longitude
        if (currentLatitude == null || currentLongitude == null) {
            Utils.loge("CommandFragment", "Les coordonnées sont incorrect")
            return
        }
        currentTaxi.isInMove = true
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

    /**
     * Same rule for rotations, with isInRotation and RotateMarkerRunnable.
     */
    private fun rotateMarker(currentTaxi: Taxi, toRotation: Float) {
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

    /**
     * Removes the marker and the list entry. A failure is only logged.
     */
    private fun deleteTaxiRadar(taxi: Taxi) {
        try {
            if (taxi.marker != null) taxi.marker!!.remove()
            mTaxis.remove(taxi)
        } catch (e: Exception) {
            Utils.loge("CommandFragment", "Une erreur est survenue lors de la suppression du taxi " + taxi.cabId + " de la compagnie " + taxi.companyName + " : " + e.message)
        }
    }

    /**
     * Removes every radar marker and empties the list.
     */
    fun clearTaxisRadar() {
        for (taxi in mTaxis) {
            if (taxi.marker != null) taxi.marker!!.remove()
        }
        mTaxis.clear()
    }

    /**
     * Showing resets the FAB to invisible first, so the appear animation runs from zero. Hiding
     * only applies to mFab, and only when it is not already transparent.
     */
    private fun setFabVisible(fab: View?, visible: Boolean) {
        if (fab == null) return
        if (mFab == null) return
        if (visible) {
            fab.setAlpha(0f)
            fab.setScaleX(0f)
            fab.setScaleY(0f)
            if (mFab!!.getAlpha() < 1f) fab.animate().setStartDelay(600).alpha(1F).scaleX(1f)
                .scaleY(1F).setDuration(300).setInterpolator(BaseActivity.interpolatorIn).start()
        } else {
            // only hide if the fab passed in argument is mFab.
            if (fab.getId() == mFab!!.getId()) {
                if (mFab!!.getAlpha() > 0f) fab.animate().setStartDelay(300).alpha(0F).scaleX(0f)
                    .scaleY(0f).setDuration(300).setInterpolator(BaseActivity.interpolatorOut).start()
            }
        }
    }

    /**
     * Both location permissions are required. Otherwise the call is silently skipped.
     */
    private fun setMyLocation(isEnabled: Boolean) {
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

    /**
     * Shows the progress bar of the field being searched.
     */
    fun setProgressVisible() {
        if (IS_SEARCHING_FROM) {
            mSearchbar?.setDepartProgressVisible()
        } else {
            mSearchbar?.setArriveeProgressVisible()
        }
    }

    /**
     * Turns a reverse-geocoding result into a PlaceModel for the departure or destination field.
     * After a marker drag in the order phases it also moves that marker and refreshes the price,
     * then either recentres or asks for a radar refresh.
     */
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
            if (resultCode == GeocodingConstants.SUCCESS_RESULT) {
                val model: PlaceModel
                if (isFrom) {
                    model = PlaceModel()
                    model.street = mAddressOutput
                    model.city = mCity
                    model.zipCode = mZipCode
                    model.number = mNumber
                    // A missing location leaves the coordinates at 0.0.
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
                    // A drag result without a location stops here, before any camera change.
                    if (location == null) return
                    if (PANEL_CURRENT_PHASE == PANEL_PHASE_COMMANDE || PANEL_CURRENT_PHASE == PANEL_PHASE_RESA) {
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
                    // Without centring, the actions phase still asks the radar thread for taxis
                    // near the new point.
                    if (PANEL_CURRENT_PHASE == PANEL_PHASE_ACTIONS) {
                        requestRadarThread()
                    }
                }
            } else {
                // A failed lookup always resets the departure field and shows the message as its
                // hint, whichever field was asked.
                mSearchbar?.resetStartPlace()
                if (mAddressOutput != null) {
                    mSearchbar?.setDepartHint(mAddressOutput)
                }
                mSearchbar?.setDepartProgressHidden()
            }
        }
    }

    //endregion
}
