package fr.calnofen.allexi.main

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.welremex.tessa.demo.R
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import fr.calnofen.allexi.model.Spe
import fr.calnofen.allexi.utils.ThemeUtils
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables

class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver, OnMapsSdkInitializedCallback {
    private var mAddressEditText: EditText? = null
    private var mTypeBerlineCheck: ImageView? = null
    private var mTypeBerlineImage: ImageView? = null
    private var mTypeBerlineText: TextView? = null
    private var mTypeBerlineView: View? = null
    private var mTypeBreakCheck: ImageView? = null
    private var mTypeBreakImage: ImageView? = null
    private var mTypeBreakText: TextView? = null
    private var mTypeBreakView: View? = null
    private var mTypeMonospaceCheck: ImageView? = null
    private var mTypeMonospaceImage: ImageView? = null
    private var mTypeMonospaceText: TextView? = null
    private var mTypeMonospaceView: View? = null
    private var mTypePmrCheck: ImageView? = null
    private var mTypePmrImage: ImageView? = null
    private var mTypePmrText: TextView? = null
    private var mTypePmrView: View? = null
    private var mTypeVanCheck: ImageView? = null
    private var mTypeVanImage: ImageView? = null
    private var mTypeVanText: TextView? = null
    private var mTypeVanView: View? = null

    private var specifVehicle: Spe.Value? = null
    private var specifPassengers: Spe.Value? = null

    /**
     * Every tile is first reset to the neutral control colour, unchecked and without a background,
     * so at most one tile can ever look selected. After that, only the tile matching vehicleType
     * is highlighted, and the matching Spe.Value is stored through getSpeVehicleFromId.
     */
    private fun selectVehicleType(vehicleType: Int?) {
        Utils.logd("CommandFragment", "selectVehicleType() : vehicleType = $vehicleType - specifVehicle = ${specifVehicle?.label}")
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
            // The tiles were already reset above, so clearing the selection leaves none
            // highlighted.
            specifVehicle = null
        } else {
            when (vehicleType) {
                22 -> {
                    mTypeBerlineText?.setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorAccent))
                    mTypeBerlineImage?.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.colorAccent))
                    mTypeBerlineCheck?.visibility = View.VISIBLE
                    mTypeBerlineView?.setBackgroundResource(R.drawable.background_option_button)
                    specifVehicle = getSpeVehicleFromId(22)
                }
                11 -> {
                    mTypeBreakText?.setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorAccent))
                    mTypeBreakImage?.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.colorAccent))
                    mTypeBreakCheck?.visibility = View.VISIBLE
                    mTypeBreakView?.setBackgroundResource(R.drawable.background_option_button)
                    specifVehicle = getSpeVehicleFromId(11)
                }
                12 -> {
                    mTypeMonospaceText?.setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorAccent))
                    mTypeMonospaceImage?.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.colorAccent))
                    mTypeMonospaceCheck?.visibility = View.VISIBLE
                    mTypeMonospaceView?.setBackgroundResource(R.drawable.background_option_button)
                    specifVehicle = getSpeVehicleFromId(12)
                }
                23 -> {
                    mTypeVanText?.setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorAccent))
                    mTypeVanImage?.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.colorAccent))
                    mTypeVanCheck?.visibility = View.VISIBLE
                    mTypeVanView?.setBackgroundResource(R.drawable.background_option_button)
                    specifVehicle = getSpeVehicleFromId(23)
                }
                4 -> {
                    mTypePmrText?.setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorAccent))
                    mTypePmrImage?.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.colorAccent))
                    mTypePmrCheck?.visibility = View.VISIBLE
                    mTypePmrView?.setBackgroundResource(R.drawable.background_option_button)
                    specifVehicle = getSpeVehicleFromId(4)
                }
                else -> {
                    // A null or unlisted vehicleType clears the selection and highlights no tile.
                    specifVehicle = null
                }
            }
        }
        Utils.logd("CommandFragment", "Nouveau vehicule sélectionné - specifVehicle = ${specifVehicle?.label ?: null}" )
    }

    /**
     * Every listener is looked up through requireView(), so this must run after the fragment's
     * view exists, or it throws.
     */
    private fun initClickListeners() {
        // Floating Action Button
        requireView().findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { view ->
            if (Utils.hasLocationPermission(Variables.BASE_ACTIVITY)) {
                checkGPS(Variables.BASE_ACTIVITY)
            } else {
                // Without location permission the click is only recorded in a shared flag. No GPS
                // check runs here.
                Variables.FAB_POSITION_CLICKED = true
            }
        }

        requireView().findViewById<AppCompatImageButton>(R.id.back_address).setOnClickListener { view ->
            baseActivityCall1()
        }

        requireView().findViewById<AppCompatImageButton>(R.id.clear_address).setOnClickListener {
            mAddressEditText?.setText("")
        }

        requireView().findViewById<RelativeLayout>(R.id.bottomsheet_head_resa).setOnClickListener { view ->
            val selection = if (mDateTime == 0L) Utils.currentTimestamp else mDateTime // sélectionne la date actuelle par défaut si aucune date n'était rentrée au préalable
            // The dialog opens on the saved date if one exists, otherwise on the current time.
            DateSelectDialog.newInstance(selection).show(Variables.BASE_ACTIVITY.supportFragmentManager, "DateSelectDialog")
        }

        requireView().findViewById<LinearLayout>(R.id.bottomsheet_taxi_end).setOnClickListener { view ->
            endTrip()
        }

        requireView().findViewById<LinearLayout>(R.id.passengers).setOnClickListener { view ->
            val popupMenu = PopupMenu(Variables.BASE_ACTIVITY, requireView().findViewById<MaterialTextView>(R.id.text_passengers)!!)
            // Menu items are built from PASSENGERS_MAP labels in index order. The chosen entry is
            // found again only by its title text, so two entries with the same label cannot be
            // told apart.
            for (i in 0 until Variables.SPE.PASSENGERS_MAP.size) {
                val passengers = Variables.SPE.PASSENGERS_MAP[i]
                popupMenu.menu.add(passengers.label)
            }
            // stores the chosen passenger count and shows it
            popupMenu.setOnMenuItemClickListener { item ->
                specifPassengers = getSpePassengersFromText(item.title.toString()) // Item of selected menu
                setPassengers(item.title.toString())
                // Returning false reports the menu click as not handled.
                false
            }
            popupMenu.show()
        }

        requireView().findViewById<LinearLayout>(R.id.sub_options_layout).setOnClickListener {
            // The panel toggles: EXPANDED goes to COLLAPSED, and any other state, including
            // anchored or hidden, goes to EXPANDED.
            if (requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
            } else {
                requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
            }
        }

        requireView().findViewById<LinearLayout>(R.id.order_layout).setOnClickListener {
            // Phases 1 and 2 both run the same pre-check. In any other phase a tap on the order
            // button does nothing.
            when(PANEL_CURRENT_PHASE) {
                1 -> tripPreCheck()
                2 -> tripPreCheck()
            }
        }

        requireView().findViewById<LinearLayout>(R.id.bottomsheet_taxi_cancel).setOnClickListener { view ->
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.bottomSheet_trip_cancel_title)
                .setMessage(R.string.bottomSheet_trip_cancel_details)
                .setPositiveButton(getText(R.string.valider)) { _: DialogInterface?, _: Int ->
                    when (PANEL_CURRENT_PHASE) {
                        Variables.PANEL_PHASE_2 -> {
                            // In critical mode the timer is cancelled before critical mode is
                            // stopped. A failure while flattening the top bar is logged and
                            // reported to Crashlytics, but it does not stop the cancellation.
                            if (Utils.criticalMode()) {
                                CriticalModeManager.cancelCriticalModeTimer()
                                try {
                                    topBar?.let {
                                        it.children.iterator().forEach { child ->
                                            child.elevation = 0f
                                        }
                                    }
                                } catch (e: Exception) {
                                    Utils.logd("CommandFragment", "Fragment CommandFragment: Erreur topBar.children.forEach ${e.localizedMessage}")
                                    FirebaseCrashlytics.getInstance().recordException(e)
                                }
                                CriticalModeManager.stopCriticalMode()
                            }
                            // The ride id is read into a local and cleared to -1 before the cancel
                            // request is sent, so the order stops pointing at the ride while
                            // sendCancel still gets the saved id. If order_ride is null, no cancel
                            // request goes out, but the state is still set to cancelled and the
                            // panel is still reset.
                            Variables.ORDER.order_state = Variables.ORDER_STATE_CANCELLED
                            val call = Variables.ORDER.order_ride
                            Variables.ORDER.order_ride = -1L
                            call?.let {
                                sendCancel(it) {
                                    // The data size refresh runs on the main thread 300 ms after
                                    // sendCancel's callback fires.
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        updateDataSize(Variables.DATA_REMAINING_LOAD_BALANCER)
                                    }, 300)
                                }
                            }
                            // The panel is reset right away, without waiting for sendCancel to
                            // answer. Phase 2 keeps the entered address; phase 3 below drops it.
                            resetPanel(saveAddress = true)
                            (requireActivity() as BaseActivity).hideStatusBar()
                        }
                        // Phase 3 only resets the panel. It sends no cancel request and leaves the
                        // order state as it is.
                        Variables.PANEL_PHASE_3 -> {
                            resetPanel(saveAddress = false)
                            (requireActivity() as BaseActivity).hideStatusBar()
                        }
                    }
                }
                .setNegativeButton(getText(R.string.pas_annuler), null)
                .show()
        }

        requireView().findViewById<LinearLayout>(R.id.payment_addresses).setOnClickListener { view ->
            val cash = PaymentType(Variables.PAYMENT_CASH, getString(R.string.espece), R.drawable.ic_card_empty, 1, true)
            paymentMenuPopup(view, cash, null)
        }
    }
}
