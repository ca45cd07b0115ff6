package fr.calnofen.allexi.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.components.Searchbar
import fr.calnofen.allexi.components.Toolbar
import fr.calnofen.allexi.utils.TouchableMapFragment
import fr.calnofen.allexi.utils.Variables

/**
 * Booking screen that hosts the map, the vehicle type rows and the payment rows. It is its own map
 * callback through getMapAsync and its own renderer callback through MapsInitializer.
 */
class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver,
    OnMapsSdkInitializedCallback {
    //region Properties
    private var mapFragment: TouchableMapFragment? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var placesClient: PlacesClient? = null
    private var mResultReceiver: AddressResultReceiver? = null
    private var mFab: FloatingActionButton? = null
    private var mDestinationView: View? = null
    private var mSearchbar: Searchbar? = null
    private var mOrderingState: Int = 0
    private var noCoverage: TextView? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private var mToolbar: Toolbar? = null
    private var mTextOrderButton: TextView? = null
    private var mTextOrderButtonDesc: TextView? = null
    private var mLibelle: TextView? = null
    private var mTypeVanView: View? = null
    private var mTypeVan: View? = null
    private var mTypeVanCheck: ImageView? = null
    private var mTypeVanImage: ImageView? = null
    private var mTypeVanText: TextView? = null
    private var mTypeBreakView: View? = null
    private var mTypeBreak: View? = null
    private var mTypeBreakCheck: ImageView? = null
    private var mTypeBreakImage: ImageView? = null
    private var mTypeBreakText: TextView? = null
    private var mTypeBerlineView: View? = null
    private var mTypeBerline: View? = null
    private var mTypeBerlineCheck: ImageView? = null
    private var mTypeBerlineImage: ImageView? = null
    private var mTypeBerlineText: TextView? = null
    private var mTypeMonospaceView: View? = null
    private var mTypeMonospace: View? = null
    private var mTypeMonospaceCheck: ImageView? = null
    private var mTypeMonospaceImage: ImageView? = null
    private var mTypeMonospaceText: TextView? = null
    private var mTypePmrView: View? = null
    private var mTypePmr: View? = null
    private var mTypePmrCheck: ImageView? = null
    private var mTypePmrImage: ImageView? = null
    private var mTypePmrText: TextView? = null
    private var mPaymentMethod: View? = null
    private var mPaymentMethodImage: ImageView? = null
    private var mPaymentEspeces: View? = null
    private var mPaymentEspecesImage: ImageView? = null
    private var mPaymentEspecesText: TextView? = null

    private var mPaymentCbOnBoard: View? = null
    private var mPaymentCbOnBoardImage: ImageView? = null
    private var mPaymentCbOnBoardText: TextView? = null
    private var mPaymentAmex: View? = null
    private var mPaymentAmexImage: ImageView? = null
    private var mPaymentAmexText: TextView? = null
    private var mPaymentMethodCCImage: ImageView? = null
    private var mPaymentMethodEnCompte: View? = null
    private var mPaymentMethodEnCompteImage: ImageView? = null
    private var mPaymentMethodEnCompteText: TextView? = null
    private var mPaymentAddressImage: ImageView? = null
    private var mPaymentHeaderImage: ImageView? = null
    private var mHeaderPassengersText: TextView? = null

    /**
     * registerForActivityResult must run before the fragment reaches CREATED, so it is registered
     * at construction rather than in onCreateView. The result is passed on to the companion
     * handler with this fragment as owner.
     */
    var duplicateResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onDuplicateResult(this, result)
        }
    //endregion

    //region Fragment lifecycle
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The fragment observes its own lifecycle. It registers on attach and unregisters in
        // onDetach, so each attach adds it only once.
        lifecycle.addObserver(this)
        mFragment = this
        // A missing Geocoder only shows a toast; attaching still goes on, and address lookups may
        // return nothing.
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

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_command, container, false)
        // Shared client kept by BaseActivity; this may still be null if that has not been set yet.
        placesClient = BaseActivity.placesClient
        // fusedLocationClient is lateinit and first set here, so reading it before onCreateView
        // throws UninitializedPropertyAccessException.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        //Maps
        mapFragment =
            childFragmentManager.findFragmentById(R.id.map) as TouchableMapFragment?
        mapFragment?.onCreate(savedInstanceState)
        // The map fragment is a child fragment looked up by R.id.map. If the layout lacks it,
        // every map call below is skipped through the safe calls.
        mapFragment?.onResume()
        // The renderer request runs before getMapAsync so the preference applies before the map is
        // created. Any Throwable is only printed, so view creation and the map request still go
        // ahead.
        try {
            MapsInitializer.initialize(
                requireActivity().applicationContext,
                MapsInitializer.Renderer.LATEST,
                this
            )
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        mapFragment?.getMapAsync(this)

        // The no-argument Handler binds to the calling thread's Looper. Since onCreateView runs on
        // the main thread, AddressResultReceiver callbacks arrive there.
        val handler = Handler()
        mResultReceiver = AddressResultReceiver(handler)

        // The saved ordering state from the "app_state" key; 0 when the key has never been
        // written.
        mOrderingState = BaseActivity.mPreferences.getInt("app_state", 0)

        //region Views
        setAddressView(view)

        mToolbar = Toolbar(this, view.findViewById(R.id.toolbar))
        mDate = view.findViewById(R.id.date)
        mLibelle = view.findViewById(R.id.libelle)

        mTextOrderButton = view.findViewById(R.id.text_commander_now)
        mTextOrderButtonDesc = view.findViewById(R.id.text_commander_now_desc)


        // Each vehicle row is the same included layout, so car_type, car_type_img, car_type_txt
        // and car_type_check are searched inside the row, not in the whole view, to keep the
        // shared ids apart.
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
        // Each payment option is a clickable row with its own image and text. The handler updates
        // the chosen method and refreshes the checkmarks.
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
        // The floating button is shown whenever the view is created.
        this.mFab?.let {
            setFabVisible(it, true)
        }

        // The search bar, address fields and progress bars belong to the host activity's layout,
        // not to this fragment's view. The casts throw ClassCastException if those ids point to
        // other view types.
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
        // The no_coverage text takes the app name as its format argument.
        noCoverage?.text = getString(R.string.no_coverage, getString(R.string.app_name))
        //endregion
        return view
    }
    //endregion

    companion object {
        /**
         * These fields belong to the class, not the instance. Each onAttach and onCreateView
         * overwrites what an earlier CommandFragment stored, so they always point at the most
         * recently attached fragment and its views.
         */
        private var mFragment: CommandFragment? = null
        private var mDate: TextView? = null
        private var mPaymentMethodText: TextView? = null
        private var mPaymentMethodCC: View? = null
        private var mPaymentMethodCCText: TextView? = null
        private var mPaymentAddress: View? = null
        private var mPaymentAddressText: TextView? = null
        private var mPaymentHeaderText: TextView? = null

        /**
         * The vehicle type handlers share one pattern. COMMAND_TYPE is written only when it
         * changes, COMMAND_SERVER_ID is written on every click, then the row checkmarks are
         * redrawn on the given fragment.
         */
        private fun onTypeBerlineClicked(fragment: CommandFragment, view: View) {
            if (COMMAND_TYPE != COMMAND_TYPE_BERLINE) {
                COMMAND_TYPE = COMMAND_TYPE_BERLINE
            }
            COMMAND_SERVER_ID = COMMAND_TYPE_BERLINE_ID
            fragment.checkBerlineItem()
        }

        private fun onTypeVanClicked(fragment: CommandFragment, view: View) {
            if (COMMAND_TYPE != COMMAND_TYPE_VAN) {
                COMMAND_TYPE = COMMAND_TYPE_VAN
            }
            COMMAND_SERVER_ID = COMMAND_TYPE_VAN_ID
            fragment.checkBerlineItem()
        }

        private fun onTypeBreakClicked(fragment: CommandFragment, view: View) {
            if (COMMAND_TYPE != COMMAND_TYPE_BERLINE_BREAK) {
                COMMAND_TYPE = COMMAND_TYPE_BERLINE_BREAK
            }
            COMMAND_SERVER_ID = COMMAND_TYPE_BERLINE_BREAK_ID
            fragment.checkBreakItem()
        }

        private fun onTypeMonospaceClicked(fragment: CommandFragment, view: View) {
            if (COMMAND_TYPE != COMMAND_TYPE_MONOSPACE) {
                COMMAND_TYPE = COMMAND_TYPE_MONOSPACE
            }
            COMMAND_SERVER_ID = COMMAND_TYPE_MONOSPACE_ID
            fragment.checkMonospaceItem()
        }

        private fun onTypePmrClicked(fragment: CommandFragment, view: View) {
            if (COMMAND_TYPE != COMMAND_TYPE_PMR) {
                COMMAND_TYPE = COMMAND_TYPE_PMR
            }
            COMMAND_SERVER_ID = COMMAND_TYPE_PMR_ID
            fragment.checkPmrItem()
        }
            /**
             * The payment handlers share one pattern. The internal method is written only when it
             * changes, but the analytics event is sent on every click, including repeat taps on
             * the same option.
             */
            private fun onPaymentEspecesClicked(fragment: CommandFragment, view: View) {
            if (COMMAND_INTERNAL_PAYMENT_METHOD != ID_PAYMENT_MODE_ESPECES) {
                COMMAND_INTERNAL_PAYMENT_METHOD = ID_PAYMENT_MODE_ESPECES
            }
            fragment.sendAnalyticsPaymentMethodEvent(PaymentMethod.ESPECES)
            fragment.checkEspecesItem()
        }
        private fun onPaymentAmexClicked(fragment: CommandFragment, view: View) {
            if (COMMAND_INTERNAL_PAYMENT_METHOD != ID_PAYMENT_MODE_CB) {
                COMMAND_INTERNAL_PAYMENT_METHOD = ID_PAYMENT_MODE_CB
            }
            fragment.sendAnalyticsPaymentMethodEvent(PaymentMethod.CB)
            fragment.checkAmexItem()
        }

        /**
         * Only RESULT_OK goes on to the trip address check; any other code, including a plain back
         * press, is handled as a booking error.
         */
        private fun onDuplicateResult(owner: CommandFragment, result: ActivityResult) {
            if (result.resultCode == Activity.RESULT_OK)
                owner.checkTripAddress()
            else
                owner.bookingErrorHappend()
        }

        /**
         * Card payment stores ID_PAYMENT_MODE_CARD and logs PaymentMethod.CARD before the
         * checkmarks are refreshed.
         */
        private fun onPaymentMethodCcClicked(fragment: CommandFragment, view: View) {
            if (COMMAND_INTERNAL_PAYMENT_METHOD != ID_PAYMENT_MODE_CARD) {
                COMMAND_INTERNAL_PAYMENT_METHOD = ID_PAYMENT_MODE_CARD
            }
            fragment.sendAnalyticsPaymentMethodEvent(PaymentMethod.CARD)
            fragment.checkCreditCardItem()
        }

        private fun onPaymentMethodEnCompteClicked(fragment: CommandFragment, view: View) {
            if (COMMAND_INTERNAL_PAYMENT_METHOD != ID_PAYMENT_MODE_ACCOUNT) {
                COMMAND_INTERNAL_PAYMENT_METHOD = ID_PAYMENT_MODE_ACCOUNT
            }
            fragment.sendAnalyticsPaymentMethodEvent(PaymentMethod.ACCOUNT)
            fragment.checkAccountItem()
        }

        private fun onPaymentMethodClicked(fragment: CommandFragment, view: View) {
        }

        /**
         * On-board card payment has its own ID_PAYMENT_MODE_CB_ONBOARD value and its own analytics
         * value, kept separate from ID_PAYMENT_MODE_CB.
         */
        private fun onPaymentCbOnBoardClicked(fragment: CommandFragment, view: View) {
            if (COMMAND_INTERNAL_PAYMENT_METHOD != ID_PAYMENT_MODE_CB_ONBOARD) {
                COMMAND_INTERNAL_PAYMENT_METHOD = ID_PAYMENT_MODE_CB_ONBOARD
            }
            fragment.sendAnalyticsPaymentMethodEvent(PaymentMethod.CB_ONBOARD)
            fragment.checkCardItem()
        }
    }
}
