package fr.calnofen.allexi.main

import android.content.Context
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver

import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.android.gms.tasks.Task
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.welremex.tessa.demo.R
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import fr.calnofen.allexi.database.SqlDatabase
import fr.calnofen.allexi.helper.AlertHelper
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.TokenFcmRequest
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables

class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver, OnMapsSdkInitializedCallback {

    var mDatabase: SqlDatabase? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private var mOrderingState = 0

    // Cancel trip click handler
    private fun onCancelTripClick(fragment: CommandFragment, view: View) {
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
        // A missing or empty "current_trip" means there is no booking number to cancel on the
        // server, so only the local state is reset in the else branch.
        val booking_number = BaseActivity.mPreferences.getString("current_trip", "")
        if (booking_number != "") {
            // Log event
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Main")
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Annulation de la course $booking_number")
            fragment.mFirebaseAnalytics?.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)

            // The path is the BOOKING endpoint, then "/" and the booking number, then the
            // BOOKING_DELETE suffix. BookingDeleteListener handles the response.
            val request = Network.Builder
                .get(URL.BOOKING.endpoint + "/$booking_number" + URL.BOOKING_DELETE.endpoint)
                .setTag(UrlTag.BOOKING_DELETE)
                .addHeaders("Authorization", "Basic " + Network.authStr)
            Network.request(request).getAsJSONObject(BookingDeleteListener(fragment))
        } else {
            // Local-only cancel: clear the stored trip, reset the ordering state to 0 and persist
            // it under "app_state" so later reads of that key see the reset.
            fragment.mDatabase?.deleteCurrentTrip(null)
            fragment.goneProgressBar()
            fragment.mOrderingState = 0
            BaseActivity.mPreferences.edit().putInt("app_state", fragment.mOrderingState).apply()

            AlertHelper.get().cancelAll()
            fragment.baseActivityCall3()
        }

        // The dialog is closed in both branches.
        alertDialog.dismiss()
    }

    private fun onAddressMenuClick(view: View) {
        // With no addresses, no menu is shown.
        if (Variables.ADDRESSES.size > 0) {
            // GET MENU
            val menu = PopupMenu(Variables.BASE_ACTIVITY, mPaymentAddressText!!)

            // FILL MENU
            for (i in Variables.ADDRESSES.indices) {
                // The item title is company and city joined with no separator.
                // onAddressMenuItemClick matches on the same concatenation, so both places must
                // build it identically.
                menu.menu.add(Variables.ADDRESSES[i].company + Variables.ADDRESSES[i].city)
            }
            menu.setOnMenuItemClickListener { item -> onAddressMenuItemClick(item) }
            menu.show()
        }
    }

    private fun onAddressMenuItemClick(item: MenuItem): Boolean {
        mPaymentAddressText?.text = item.title

        for (address in Variables.ADDRESSES) {
            // If two addresses give the same title, the first one in the list is chosen.
            if ((address.company + address.city).contentEquals(item.title)) {
                BaseActivity.mPreferences.edit().putString("address", address.id).apply()
                mAddressSelected = address
                return false
            }
        }

        // When no address matches, "-1" is stored and mAddressSelected keeps its previous value.
        BaseActivity.mPreferences.edit().putString("address", "-1").apply()
        return false
    }

    private fun showSubOptions() {
        val view: MaterialTextView? = requireView().findViewById(R.id.sub_options)
        view?.text = getString(R.string.less_options_libelle)

        // The payment header is hidden while the extra options are shown. hideSubOptions restores
        // it.
        val payment_header_view = requireView().findViewById<RelativeLayout>(R.id.header_payment_layout)
        payment_header_view?.let { it.visibility = View.GONE }
    }

    private fun hideSubOptions() {
        val view: MaterialTextView? = requireView().findViewById(R.id.sub_options)
        view?.text = getString(R.string.more_options_libelle)

        val payment_header_view = requireView().findViewById<RelativeLayout>(R.id.header_payment_layout)
        payment_header_view?.let { it.visibility = View.VISIBLE }
    }

    private fun hideOrderLayout(withAnimation: Boolean?) {
        val order_view = requireView().findViewById<LinearLayout>(R.id.order_layout)
        // Acts only when the layout is currently VISIBLE, so repeated calls do nothing. A null
        // withAnimation hides the layout without animation.
        if (order_view != null && order_view.visibility == View.VISIBLE)
        {
            if (withAnimation == true) {
                // Animation
                val act = MainApplication.instance
                val animation = AnimationUtils.loadAnimation(act!!.applicationContext, R.anim.fade_out)

                try {
                    val order_view2 = requireView().findViewById<LinearLayout>(R.id.order_layout)
                    order_view2?.startAnimation(animation)
                } catch (e: Exception) {
                    Utils.loge("CommandFragment", "hideOrderLayout error : ${e.message}")
                }

                // The layout is set to GONE even if starting the animation threw.
                val order_view2 = requireView().findViewById<LinearLayout>(R.id.order_layout)
                order_view2?.let { it.visibility = View.GONE }
            } else {
                val order_view2 = requireView().findViewById<LinearLayout>(R.id.order_layout)
                order_view2?.let { it.visibility = View.GONE }
            }
        }
    }

    private fun showOrderLayout(txt: Int?, withAnimation: Boolean = true) {
        val order_view = requireView().findViewById<LinearLayout>(R.id.order_layout)
        // Acts only when the layout is GONE. An INVISIBLE layout is left as it is.
        if (order_view != null && order_view.visibility == View.GONE)
        {
            if (withAnimation) {
                val order_view2 = requireView().findViewById<LinearLayout>(R.id.order_layout)
                // The layout is made visible before the fade-in starts.
                order_view2?.let { it.visibility = View.VISIBLE }

                // Animation
                val act = MainApplication.instance
                val animation = AnimationUtils.loadAnimation(act!!.applicationContext, R.anim.fade_in)

                try {
                    val order_view2 = requireView().findViewById<LinearLayout>(R.id.order_layout)
                    order_view2?.startAnimation(animation)
                } catch (e: Exception) {
                    Utils.loge("CommandFragment", "showOrderLayout error : ${e.message}")
                }
            } else {
                val order_view2 = requireView().findViewById<LinearLayout>(R.id.order_layout)
                order_view2?.let { it.visibility = View.VISIBLE }
            }
        }

        // The text is updated even when the layout was already visible. A null txt keeps the
        // current text.
        if (txt != null) {
            val textview: TextView? = requireView().findViewById(R.id.order_text)
            textview?.text = getString(txt)
        }
    }

    /**
     * The panel height is the sum of the bottom-sheet section heights plus 12 dp.
     * bottomsheet_head_resa counts only when VISIBLE. For example, with bottomsheet_head at 60 px,
     * order_layout at 48 px and the others at 0, the result is 108 px plus 12 dp. Views not yet
     * laid out report 0.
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
        current_panelheight += Utils.convertDpToPixel(12, act!!.applicationContext)

        // Save current panel height
        requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.panelHeight = current_panelheight

        // Center the camera
        newCameraCenter()
    }

    fun setPanelState(state: SlidingUpPanelLayout.PanelState) {
        requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.panelState = state
    }

    /**
     * Returns null when sliding_layout is not found.
     */
    fun getPanelState(): SlidingUpPanelLayout.PanelState? {
        return requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)?.panelState
    }

    private fun goneProgressBar() {
        requireView().findViewById<ProgressBar>(R.id.bottom_sheet_progress)?.visibility = View.GONE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Marks the sub options header as selected while the bottom sheet is scrolled down
        val onScrollChangedListener = fun() {
            // canScrollVertically(-1) is true once the content is scrolled away from the top.
            requireView().findViewById<LinearLayout>(R.id.sub_options_layout)?.let { it.isSelected = requireView().findViewById<ScrollView>(R.id.bottom_sheet_srcollview)?.canScrollVertically(-1) ?: false }
        }

        requireView().findViewById<ScrollView>(R.id.bottom_sheet_srcollview)?.setOnTouchListener(object : View.OnTouchListener {
            private var observer: ViewTreeObserver? = null

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // The scroll listener is attached lazily on the first touch. It is attached again
                // when the held ViewTreeObserver is no longer alive.
                if (observer == null) {
                    observer = requireView().findViewById<ScrollView>(R.id.bottom_sheet_srcollview)?.viewTreeObserver
                    observer?.addOnScrollChangedListener { onScrollChangedListener() }
                } else if (observer?.isAlive == false) {
                    observer?.removeOnScrollChangedListener { onScrollChangedListener() }
                    observer = requireView().findViewById<ScrollView>(R.id.bottom_sheet_srcollview)?.viewTreeObserver
                    observer?.addOnScrollChangedListener { onScrollChangedListener() }
                }

                // Returning false lets the ScrollView still handle the touch.
                return false
            }
        })

        // The database is obtained before the click listeners and launch() are set up, so the
        // dialog handlers see mDatabase set.
        mDatabase = SqlDatabase.getInstance(requireContext())

        initClickListeners()

        Utils.logw("CommandFragment", "onCreateView() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")

        baseActivityCall2()

        setPassengers(getString(R.string.unavailable))

        selectVehicleType(null)

        bottomSheetActions(requireView())

        launch()
    }

    // Firebase
    private fun getRegId() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener(::onTokenComplete)
    }

    private fun onTokenComplete(task: Task<String>) {
        // On failure, nothing is stored and no token update is sent.
        if (!task.isSuccessful) {
            Utils.loge("CommandFragment", "FirebaseMessaging - get token - Impossible de récupérer le token : ${task.exception}")
            return
        }

        val token = task.result
        // The token is saved under "regId" before it is sent with updateTokenRequest.
        BaseActivity.mPreferences.edit().putString("regId", token).apply()

        Utils.loge("CommandFragment", "FirebaseMessaging - get token - TOKEN received")
        TokenFcmRequest.updateTokenRequest(token)
    }
}
