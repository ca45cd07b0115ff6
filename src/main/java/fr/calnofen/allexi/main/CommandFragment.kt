package fr.calnofen.allexi.main

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat.getDrawable
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.navigation.Navigation.findNavController
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import fr.calnofen.allexi.R
import fr.calnofen.allexi.components.Searchbar
import fr.calnofen.allexi.components.Toolbar
import fr.calnofen.allexi.database.SqlDatabase
import fr.calnofen.allexi.main.search.SearchViewPager
import fr.calnofen.allexi.model.AddressModel
import fr.calnofen.allexi.model.Card
import fr.calnofen.allexi.model.Spe
import fr.calnofen.allexi.model.Taxi
import fr.calnofen.allexi.utils.CalendarModel
import fr.calnofen.allexi.utils.TouchableMapFragment
import java.util.ArrayList

/**
 * Map-based ordering screen. Most selection state lives in the companion object, so it is shared
 * by every instance and survives the fragment being recreated, for example after returning from
 * the search screen.
 */
class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver,
    OnMapsSdkInitializedCallback {

    //---------------------------------------------------------------------------------------------

    companion object {
        private const val TAG = "CommandFragment"

        const val PANEL_PHASE_ACTIONS = 0
        const val PANEL_PHASE_COMMANDE = 1
        const val PANEL_PHASE_RESA = 2
        const val PANEL_PHASE_SEARCHING_TAXI = 3
        const val PANEL_PHASE_FOUND_TAXI = 4
        const val ON_BOARD = 5
        const val PANEL_PHASE_CHECK = 6


        /**
         * Holds one of the PANEL_PHASE_* values (or ON_BOARD); it is read when the view is rebuilt
         * to decide which panel to show.
         */
        private var PANEL_CURRENT_PHASE: Int = PANEL_PHASE_ACTIONS

        private var IN_MAIN_APP = false

        private var IS_SEARCHING_ADDRESS: Boolean = false

        private var IS_SEARCHING_FROM: Boolean = false

        /**
         * Points to the most recently created view's fragment; it is reassigned in each
         * onCreateView.
         */
        private var mFragment: CommandFragment? = null

        private var UIHandler = Handler(Looper.getMainLooper())

        internal const val REQUEST_CHECK_SETTINGS = 1000

        private var mCCSelected: Card? = null
        private var mAddressSelected: AddressModel? = null

        private var mPaymentMethodCC: View? = null
        private var mPaymentMethodCCText: TextView? = null
        private var mPaymentMethodText: TextView? = null

        private var mPaymentHeaderText: TextView? = null

        private var mPaymentAddress: View? = null
        private var mPaymentAddressText: TextView? = null

        private var mDate: TextView? = null
        private var mCalendarModel: CalendarModel? = null
        private var mDateTime: Long = 0

        /**
         * Clearing the searchbar sets mStartMarker back to null, which later decides whether a
         * returning search resets the panel phase.
         */
        var mStartMarker: Marker? = null
        var mEndMarker: Marker? = null

    }


    //---------------------------------------------------------------------------------------------

    private var mSlidingUpPanelAnchored = false
    private var mSlidingUpPanelWasExpanded = false
    private var mIsAnUpdate = false
    private var mUpdateId: String? = null

    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    private var mToolbar: Toolbar? = null

    //region panel ordering
    private var mFab: FloatingActionButton? = null
    private var mTextOrderButton: TextView? = null
    private var mTextOrderButtonDesc: TextView? = null
    private var mHeaderPassengersText: TextView? = null

    private var mPaymentHeaderImage: ImageView? = null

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

    private var mDestinationView: View? = null

    //endregion

    //region panel payment

    var priceId: String? = null
    var selectedPaymentMethod: Int? = null

    private var noCoverage: TextView? = null

    //endregion

    //---------------------------------------------------------------------------------------------

    private var placesClient: PlacesClient? = null

    private val mTaxis: ArrayList<Taxi> = ArrayList()

    private var mOrderingState: Int = 0

    private var specifVehicle: Spe.Value? = null
    private var specifPassengers: Spe.Value? = null

    private var mHaveToRequestRadar = true
    var lastCoverageState: Boolean = true
    private var paymentInAccountActivated = false

    private var mAddressText: String? = null

    //---------------------------------------------------------------------------------------------

    private var mMap: GoogleMap? = null
    var mIsMapTouchEnabled = true
    private var mapFragment: TouchableMapFragment? = null
    var mTaxiMarker: Taxi? = null

    private var mTaxiFound: Boolean = false
    private var searchViewPager: SearchViewPager? = null
    var isFromSearch: Boolean = false

    //---------------------------------------------------------------------------------------------

    private var mSearchbar: Searchbar? = null

    private val listenerTo = ListenerAddFromPos { model: PlaceModel -> onToPlaceSelected(model) }
    var mDatabase: SqlDatabase? = null

    private val listenerFrom = ListenerAddFromPos { model: PlaceModel -> onFromPlaceSelected(model) }
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var mResultReceiver: AddressResultReceiver? = null

    /**
     * Assigned in onCreateView because registerForActivityResult must be called before the
     * fragment reaches STARTED. The result is ignored.
     */
    private var duplicateResultLauncher: ActivityResultLauncher<Intent>? = null
    private val mPanelListener =
        PanelListener()

    private val mPanelTaxiListener =
        PanelTaxiListener()

    //region Fragment Created
    @SuppressLint("MissingInflatedId")
    override
    fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Every new view makes this instance the shared reference.
        mFragment = this

        val view = inflater!!.inflate(R.layout.fragment_command, container, false)

        //region Get Toolbar
        mToolbar = requireActivity().findViewById(R.id.fragment_main_toolbar)

        //endregion

        //region Get the searchbar

        mSearchbar = requireActivity().findViewById(R.id.fragment_main_searchbar)

        //endregion

        //region Init
        placesClient = Places.createClient(requireContext())


        // Only created when missing, so a selection made earlier survives recreation.
        if (mAddressSelected == null)
            mAddressSelected = AddressModel(addressListener = null, isLastAddresses = true)


        //ON CHERCHE UN TAXI
        //REDIRECTION
        if (IS_SEARCHING_ADDRESS) {
            // When coming back from an address search with no start marker, the flag is dropped
            // and the phase is chosen by which end was searched. With a marker the flag stays
            // true, so onResume shows mAddressText in the searchbar.
            IS_SEARCHING_ADDRESS = false
            if (mStartMarker == null) {

                // A destination search returns to the order panel. An origin search returns to the
                // action panel.
                PANEL_CURRENT_PHASE = if (!IS_SEARCHING_FROM) PANEL_PHASE_COMMANDE else PANEL_PHASE_ACTIONS

            } else IS_SEARCHING_ADDRESS = true
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext())

        // Results are delivered on the main thread, so the receiver can touch views directly.
        mResultReceiver = AddressResultReceiver(Handler(Looper.getMainLooper()))
        //endregion


        duplicateResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { _: ActivityResult -> }

        return view
    }


    override
    fun onStart() {

        super.onStart()


        // Asks for the latest renderer. onMapsSdkInitialized reports which renderer was actually
        // used, which may be LEGACY.
        MapsInitializer.initialize(requireContext(), MapsInitializer.Renderer.LATEST, this)

        mSearchbar?.placeholderString = getString(R.string.action_address)

        // Only set if the map already exists. On the first start mMap is usually still null and no
        // listener is attached.
        mMap?.setOnMapClickListener { latLng: LatLng? ->
        }

        mToolbar?.setActions(
            listenerToReport = null,
            listenerToProfile = {
                findNavController(
                    requireActivity(),
                    R.id.nav_host_fragment_main
                ).navigate(R.id.action_navigation_command_to_navigation_settings)
            }
        )

        // The header shows the stored hour only when prefsHour is set.
        mToolbar?.setDate(date = "aujourd'hui ?",
            listenerAddDate = View.OnClickListener {
                val calendarDialog = CalendarDialog()
                calendarDialog.show(requireFragmentManager(), "CALENDAR")
            },
            label = null,
            showDate = MainApplication.getSharedPrefsAccountManager().prefsHour,
            long = MainApplication.getSharedPrefsAccountManager().hour,
            listenerHeader = {
            })

    }

    override fun onResume() {
        super.onResume()
        IN_MAIN_APP = true
        (requireActivity() as MainActivity).updateActionAppbar(
            title = getString(R.string.screen_main),
            home = false
        )

        // The pending address text is shown once and then cleared, so a later resume does not show
        // it again.
        if (IS_SEARCHING_ADDRESS) {
            mSearchbar?.placeholder = mAddressText
            mAddressText = null
        }

        // The text is cleared first, so no stale date remains if formatting yields nothing.
        if (mDate != null) mDate?.text = null

        // Both branches format the same stored hour. The preference only picks the "at" wording or
        // the plain-date wording.
        if (MainApplication.getSharedPrefsAccountManager().prefsHour) {

            mDate?.text = getString(R.string.allexi_search_date_at,
                Functions.convertDate(
                    date = getString(R.string.allexi_search_date_pattern),
                    time = MainApplication.getSharedPrefsAccountManager().hour
                )
            )
        } else {

            mDate?.text = getString(R.string.allexi_search_date,
                Functions.convertDate(
                    date = getString(R.string.allexi_search_date_pattern),
                    time = MainApplication.getSharedPrefsAccountManager().hour
                )
            )
        }

        if (mCCSelected != null) {

            mPaymentMethodCCText?.text = mCCSelected!!.name

            getIDBankCard(mCCSelected!!.name)

            // The card name must have at least two space-separated words, and the second is
            // masked. For example "Visa 4242" gives "xxxx 4242".
            mPaymentHeaderText?.text = getString(
                R.string.payment_method_cc,
                "xxxx ${mCCSelected!!.name.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()[1]}"
            )

            // A selected card gets the yellow circle background and an icon chosen from the card
            // name.
            mPaymentMethodImage?.background =
                getDrawable(requireContext(), R.drawable.yellow_circle)
            mPaymentMethodImage?.setImageResource(Functions.getCardDrawableFromBankName(type = mCCSelected!!.name))

        } else Functions.setCardData(
            context = requireContext(),
            imageView = mPaymentMethodImage,
            textView = mPaymentMethodText!!,
            isOnAddress = true,
            payIsOnMePermitted = MainActivity.getIsOneCarWorking(true) || paymentInAccountActivated,
            priceId = null,
            addressImage = null,
            addressText = null,
            linkListener = null,
            listenerToEntreprise = null
        )

        // EST APPELLE LORS DE LA RESERVATION
        if (mDatabase?.mRideId != null) {
        } else mFirebaseAnalytics?.setCurrentScreen(requireActivity(), TAG, TAG)

        // On every resume this recenters on the device position, if location permission is
        // granted.
        getLocation(mFragment = this, needToRequestLocation = true)

        // Listeners are reattached on each resume and removed in onStop, because the searchbar
        // belongs to the activity.
        mSearchbar?.addListeners(
            listenerClear = {
                mStartMarker = null

                onFromPlaceSelected(model = null)
            },
            listenerStartSearch = {
                findNavController(
                    requireActivity(), R.id.nav_host_fragment_main
                ).navigate(R.id.navigation_search)
            },
            listenerPin = {

                if (
                    mSlidingUpPanelAnchored
                    && mSlidingUpPanelWasExpanded && PANEL_CURRENT_PHASE == PANEL_PHASE_RESA
                ) findNavController(
                    requireActivity(), R.id.nav_host_fragment_main
                ).navigate(R.id.navigation_pins)
                else IS_SEARCHING_ADDRESS = false
            })
    }


    override fun onStop() {

        super.onStop()
        // Detaches this fragment's callbacks so the activity's searchbar does not call into a
        // stopped fragment.
        mSearchbar?.clearListeners()
    }

    override fun onPause() {

        super.onPause()

        // IN_MAIN_APP is true only between onResume and onPause.
        IN_MAIN_APP = false
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onMapsSdkInitialized(renderer: MapsInitializer.Renderer) {
        when (renderer) {
            MapsInitializer.Renderer.LATEST -> Log.d(TAG, "The latest version of the renderer is used.")
            MapsInitializer.Renderer.LEGACY -> Log.d(TAG, "The legacy version of the renderer is used.")
        }
    }
    //endregion

    //region methods

    private fun getLocation(
        mFragment: CommandFragment,
        needToRequestLocation: Boolean
    ) {
        // With needToRequestLocation set, the map follows the device position. Otherwise it falls
        // back to the start marker, if one exists.
        if (needToRequestLocation) {
            // Either fine or coarse permission is enough. If neither is granted the method returns
            // quietly without asking for permission.
            if (
                ActivityCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }

            // Zoom 14 is used for both the device position and the start marker.
            MainApplication.getRequestingLocation(mFragment).centerOnPosition(
                zoom = 14f,
                position = 0L,
                checkRM = true, isInChoice = false
            )
        } else if (mStartMarker != null) {
            // Recenters on the chosen origin with isPanelIgnore set.
            MainApplication.getRequestingLocation(mFragment).centerOnPosition(
                latLng = mStartMarker!!.position,
                zoom = 14f,
                isPanelIgnore = true,
                isInChoice = false
            )
        }
    }
}
