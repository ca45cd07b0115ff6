package fr.calnofen.allexi.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewAnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.welremex.tessa.demo.R
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import fr.calnofen.allexi.components.Searchbar
import fr.calnofen.allexi.components.Toolbar
import fr.calnofen.allexi.database.SqlDatabase
import fr.calnofen.allexi.helper.AlertHelper
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.model.Spe
import fr.calnofen.allexi.model.TaxiModel
import fr.calnofen.allexi.model.TripList
import fr.calnofen.allexi.utils.Utils
import java.util.Calendar

class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver,
    OnMapsSdkInitializedCallback {


    companion object {
        /**
         * These three live in the companion object, so every instance of this fragment shares them
         * and they outlive a recreated fragment. mDate also keeps a TextView reference beyond the
         * view's lifetime.
         */
        private var PANEL_CURRENT_PHASE = 0
        private var mDateTime = 0L
        private var mDate: TextView? = null
    }

    private var mOrderingState: Int = 0

    private var mSearchbar: Searchbar? = null
    internal var mDatabase: SqlDatabase? = null

    private var mTaxiFound = false

    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    private var mToolbar: Toolbar? = null

    private var mIsAnUpdate = false
    private var mUpdateId: String? = null

    private var specifPassengers: Spe.Value? = null


    private fun bookingErrorHappend() {
        goneProgressBar()
        // A zero mDateTime marks an immediate order and deletes with a null id. Any scheduled time
        // passes "-1" instead.
        if (mDateTime == 0L) {
            mDatabase?.deleteCurrentTrip(null)
        } else {
            mDatabase?.deleteCurrentTrip("-1")
        }
        mOrderingState = 0
        AlertHelper.get().cancelAll()
        // "app_state" in preferences mirrors mOrderingState and is rewritten every time the state
        // changes.
        BaseActivity.mPreferences.edit().putInt("app_state", mOrderingState).apply()
        baseActivityCall3()
    }

    private fun setFoundTaxi() {
        mTaxiFound = true
        mOrderingState = 4
        PANEL_CURRENT_PHASE = 4
        BaseActivity.mPreferences.edit().putInt("app_state", mOrderingState).apply()
        view!!.findViewById<LinearLayout>(R.id.bottomsheet_taxi_head_green)?.visibility = View.VISIBLE
        hideOrderLayout(false)
        view!!.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.panelState =
            SlidingUpPanelLayout.PanelState.COLLAPSED
        clearPolylines()
    }

    fun taxiFound(taxiModel: TaxiModel) {
        // Every view!! below throws if the fragment's view is already gone when this block runs.
        runOnUI {

            // mTaxiFound keeps the panel switch and the ripple to the first update. Later updates
            // only refresh the taxi details and ETA.
            if (!mTaxiFound) {
                setFoundTaxi()
                rippleEffect()
            }
            setTaxiInformations(taxiModel)

            taxiModel.description?.let {
                view!!.findViewById<TextView>(R.id.libelle_found)?.text = it
            }

            when (taxiModel.state) {
                5, 6, 7 -> {
                    view!!.findViewById<TextView>(R.id.eta_taxi)?.text = taxiModel.eta
                    view!!.findViewById<TextView>(R.id.eta_taxi)?.visibility = View.VISIBLE
                    view!!.findViewById<TextView>(R.id.eta_taxi_lib_mins)?.visibility = View.VISIBLE

                    // A null or empty ETA shows "..." with the plural label. "0" and "1" take the
                    // singular label, and anything else takes the plural.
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

                    // The cancel and end buttons are only switched while the panel is in phase 3
                    // or 4.
                    if (PANEL_CURRENT_PHASE == 3 || PANEL_CURRENT_PHASE == 4) {
                        view!!.findViewById<LinearLayout>(R.id.bottomsheet_taxi_cancel)?.visibility = View.VISIBLE
                        view!!.findViewById<LinearLayout>(R.id.bottomsheet_taxi_end)?.visibility = View.GONE
                    }
                }

                8 -> {
                    view!!.findViewById<TextView>(R.id.eta_taxi)?.visibility = View.GONE
                    view!!.findViewById<TextView>(R.id.eta_taxi_lib_mins)?.visibility = View.GONE
                    if (PANEL_CURRENT_PHASE == 3 || PANEL_CURRENT_PHASE == 4) {
                        view!!.findViewById<LinearLayout>(R.id.bottomsheet_taxi_cancel)?.visibility = View.VISIBLE
                        view!!.findViewById<LinearLayout>(R.id.bottomsheet_taxi_end)?.visibility = View.GONE
                    }
                }

                9 -> {
                    view!!.findViewById<TextView>(R.id.eta_taxi)?.visibility = View.GONE
                    view!!.findViewById<TextView>(R.id.eta_taxi_lib_mins)?.visibility = View.GONE
                    // State 9 moves the order to state 5 and swaps the cancel button for the end
                    // button.
                    mOrderingState = 5
                    BaseActivity.mPreferences.edit().putInt("app_state", mOrderingState).apply()
                    if (PANEL_CURRENT_PHASE == 3 || PANEL_CURRENT_PHASE == 4) {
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
            // Builds, for example, "brand model color", or "brand color" when model is null. Both
            // brand and color must be present.
            var infos = taxiModel.brand

            taxiModel.model?.let {
                infos += " $it"
            }

            infos += " ${taxiModel.color}"
            view!!.findViewById<TextView>(R.id.taxi_infos)?.visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.taxi_infos)?.text = infos
        } else {
            // This branch leaves the view's visibility as it was.
            view!!.findViewById<TextView>(R.id.taxi_infos)?.setText(R.string.vehicle_infos_unkown)
        }
    }

    fun orderAgainUI(later: Boolean) {
        // A later order opens phase 2, and an immediate one opens phase 1.
        if (later) {
            setPanelPhase(2)
            mToolbar?.setTitle(getString(R.string.toolbar_action2))
        } else {
            setPanelPhase(1)
            mToolbar?.setTitle(getString(R.string.toolbar_action1))
        }
    }

    fun orderUpdateUI() {
        // This flag makes setDataFromTripModel keep the trip id and its date for the update.
        mIsAnUpdate = true
        setPanelPhase(2)
        mToolbar?.setTitle(getString(R.string.toolbar_action2))
    }

    fun setDataFromTripModel(tripModel: TripList.Booking) {

        animateDrawerIconToBackIcon(true)
        if (mIsAnUpdate) {
            mUpdateId = tripModel.id.toString()
            var date =
                if (tripModel.timestamp == null) Calendar.getInstance().timeInMillis else tripModel.timestamp!!
            mDate?.text = Utils.timeToStrDate(date)
            mDateTime = date
        }

        val placeModelDep = PlaceModel()
        placeModelDep.number = tripModel.number

        // Without departure coordinates, no marker is set and no address lookup runs. The start
        // place still receives the number.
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

        // A destination without coordinates hides the price. The end place and marker stay unset.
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
        var specifProtection: Spe.Value? = null
        var speciVehicule: Spe.Value? = null

        // Each id is tried as both a passenger and a vehicle specificity. If several match, the
        // last one wins.
        for (specifId in tripModel.arraySpecificIds) {
            Utils.logd("CommandFragment", "arraySpecificIds = $specifId")
            // Empty ids are skipped because toInt() would throw on them. Other non-numeric ids are
            // caught and logged below.
            if (specifId == "") {
                continue
            }
            try {
                val spLocal = Utils.getPassengerSpeFromId(specifId.toInt())
                if (spLocal != null) {
                    specifProtection = spLocal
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
        if (specifProtection != null) {
            Utils.logd("CommandFragment", "spePassenger = " + specifProtection.label)
            view!!.findViewById<MaterialTextView>(R.id.text_passengers)?.visibility = View.VISIBLE
            specifPassengers = specifProtection
            setPassengers(specifProtection.label)
        } else setDefaultPassengers()
        if (speciVehicule != null) {
            Utils.logd("CommandFragment", "speVehicle = " + speciVehicule.label)
            selectVehicleType(speciVehicule.id)
        } else selectVehicleType(null)

        // The constraints list loses its adapter and layout manager before addConstraints() runs.
        view!!.findViewById<RecyclerView>(R.id.recycler_constraints)?.adapter = null
        view!!.findViewById<RecyclerView>(R.id.recycler_constraints)?.layoutManager = null
        addConstraints()

        val msg = tripModel.message
        if (msg != null) {
            view!!.findViewById<AppCompatEditText>(R.id.comment).setText(msg)
        }

    }

    private fun finishTrip() {
        // The stored "current_trip" id is read before the edit below blanks it.
        mDatabase?.deleteCurrentTrip(BaseActivity.mPreferences.getString("current_trip", null))
        goneProgressBar()
        mOrderingState = 0
        // The trip id and the reset state are written in one edit.
        BaseActivity.mPreferences.edit().putString("current_trip", "")
            .putInt("app_state", mOrderingState).apply()
        AlertHelper.get().cancelAll()
        baseActivityCall3()
    }

    internal fun cancelTrip() {
        // This must run before finishTrip(), which blanks "current_trip". The id is kept as
        // "last_trip".
        BaseActivity.mPreferences.edit()
            .putString("last_trip", BaseActivity.mPreferences.getString("current_trip", "")).apply()
        finishTrip()
    }

    private fun endTrip() {
        // Same ordering as cancelTrip, but the id is kept as "man_term_trip".
        BaseActivity.mPreferences.edit()
            .putString("man_term_trip", BaseActivity.mPreferences.getString("current_trip", "")).apply()
        finishTrip()
    }

    private fun rippleEffect() {
        // Circular reveal centred on the left edge, at half the view's height
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Despite its name, x is the vertical centre, passed as the reveal's y coordinate.
            // Each lookup returns early if the view is missing.
            val x = (view!!.findViewById<LinearLayout>(R.id.bottomsheet_taxi_head_green)?.height ?: return) / 2
            val y = view!!.findViewById<LinearLayout>(R.id.bottomsheet_taxi_head_green)?.width ?: return //distance de la fin de l'anim en x
            // the max value to animate
            val endRadius = maxOf(y, view!!.findViewById<LinearLayout>(R.id.bottomsheet_taxi_head_green)?.height ?: return)
                .toFloat()
            // create the animator for this view (the start radius is zero)
            val anim = ViewAnimationUtils.createCircularReveal(
                view!!.findViewById(R.id.bottomsheet_taxi_head_green),
                0,
                x,
                0f,
                endRadius
            )

            // The view becomes visible right after the reveal is created, before it starts.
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
            // Below Lollipop there is no reveal, so the header appears and the progress view goes
            // at once.
            view!!.findViewById<LinearLayout>(R.id.bottomsheet_taxi_head_green)?.visibility =
                View.VISIBLE
            view!!.findViewById<RelativeLayout>(R.id.bottomsheet_taxi_progress)?.visibility =
                View.GONE
        }
    }

    private fun bottomSheetActions(view: View) {
        val now = view.findViewById<View>(R.id.button_commander_now)
        val resa = view.findViewById<View>(R.id.button_commander_resa)

        now.setOnClickListener {
            // These checks run in order. An order in state 4 or 5 reopens phase 4, and state 3
            // reopens phase 3. Only then does a filled departure start a new immediate order.
            when {
                mOrderingState == 4 || mOrderingState == 5 ->
                {
                    Utils.logw("CommandFragment", "bottomSheetActions() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
                    setPanelPhase(4)
                    animateDrawerIconToBackIcon(true)
                }

                mOrderingState == 3 -> {
                    setPanelPhase(3)
                    animateDrawerIconToBackIcon(true)
                }
                // A null searchbar or an empty departure matches no branch, so the click does
                // nothing.
                mSearchbar?.isDepartEmpty() == false -> {
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Main")
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Commande pour tout de suite")
                    mFirebaseAnalytics?.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)

                    setPanelPhase(1)
                    animateDrawerIconToBackIcon(true)
                    mToolbar?.setTitle(getString(R.string.toolbar_action1))
                    mToolbar?.setBackOnClickListener { onBottomSheetBack(this, it) }
                }
            }
        }
        resa.setOnClickListener { onResaClick(this, it) }
    }
}
