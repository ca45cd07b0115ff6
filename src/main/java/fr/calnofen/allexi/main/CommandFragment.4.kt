package fr.calnofen.allexi.main

import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.android.gms.maps.model.Marker
import com.google.gson.Gson
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.model.Profile
import fr.calnofen.allexi.utils.ThemeUtils
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import java.util.Date

class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver, OnMapsSdkInitializedCallback {
    private var mPaymentAmexImage: ImageView? = null
    private var mPaymentAmexText: TextView? = null
    private var mPaymentCbOnBoardImage: ImageView? = null
    private var mPaymentCbOnBoardText: TextView? = null
    private var mPaymentEspecesImage: ImageView? = null
    private var mPaymentEspecesText: TextView? = null
    private var mPaymentMethodCCImage: ImageView? = null
    private var mPaymentMethodEnCompte: View? = null
    private var mPaymentMethodEnCompteImage: ImageView? = null
    private var mPaymentMethodEnCompteText: TextView? = null
    private var mPaymentMethodImage: ImageView? = null
    private var paymentInAccountActivated = false
    internal var selectedPaymentMethod: Int? = null

    private fun defaultMethodPayment(): Int {
        // A configured default wins even if it is not offered. Otherwise account payment (1) is
        // chosen only when it is shown and the last activatePaiementEnCompte call set
        // paymentInAccountActivated, which stays false until that runs. Then in-app card (94),
        // then -1 for no selection.
        return Variables.SPE.defaultPaymentOption ?: if (showPaiementEnCompte() && paymentInAccountActivated) {
            1
        } else if (showPaiementCbInApp()) {
            94
        } else -1
    }

    private fun defaultVehicleOption(): Int? {
        return Variables.SPE.defaultVehicleOption
    }

    private fun selectDefaultPayment() {
        // A stored choice always overrides the computed default, which only applies when nothing
        // has been saved yet.
        val paiement_method_id = BaseActivity.mPreferences.getInt("paiement_method", defaultMethodPayment())
        Utils.logw("CommandFragment", "selectDefaultPayment $paiement_method_id")
        when (paiement_method_id) {
            // When restoring, a stored method that is no longer available falls back silently to
            // no selection. Account payment is re-checked against the current time, and the
            // short-circuit skips activatePaiementEnCompte when the option is hidden.
            1 -> if (showPaiementEnCompte() && activatePaiementEnCompte(Date().time)) selectPaiementEnCompte() else onNoPaymentClick()
            // The flag passed here is true when restoring the saved choice and false for a user
            // click in checkSelectedPayment.
            94 -> if (showPaiementCbInApp()) selectPaiementCbInApp(true) else onNoPaymentClick()
            3 -> if (showPaiementCbOnboard()) selectPaiementCbOnBoard() else onNoPaymentClick()
            2 -> if (showPaiementAmex()) selectPaiementAmex() else onNoPaymentClick()
            21 -> if (showPaiementEspeces()) selectPaiementEspeces() else onNoPaymentClick()
            24 -> if (showPaiementABord()) selectPaiementABord() else onNoPaymentClick()
            -1 -> onNoPaymentClick()
            else -> onNoPaymentClick()
        }
    }

    /**
     * For a user click, an unavailable method shows a toast and keeps the previous selection. Ids
     * outside the listed ones are ignored, unlike in selectDefaultPayment.
     */
    private fun checkSelectedPayment(selectedPayment: Int?) {
        Utils.logw("CommandFragment", "checkSelectedPayment : $selectedPayment")
        when (selectedPayment) {
            1 -> if (showPaiementEnCompte() && activatePaiementEnCompte(Date().time)) selectPaiementEnCompte() else Toast.makeText(activity, getString(R.string.error_payment_blocked), Toast.LENGTH_SHORT).show()
            94 -> if (showPaiementCbInApp()) selectPaiementCbInApp(false) else Toast.makeText(activity, getString(R.string.error_payment_blocked), Toast.LENGTH_SHORT).show()
            3 -> if (showPaiementCbOnboard()) selectPaiementCbOnBoard() else Toast.makeText(activity, getString(R.string.error_payment_blocked), Toast.LENGTH_SHORT).show()
            2 -> if (showPaiementAmex()) selectPaiementAmex() else Toast.makeText(activity, getString(R.string.error_payment_blocked), Toast.LENGTH_SHORT).show()
            21 -> if (showPaiementEspeces()) selectPaiementEspeces() else Toast.makeText(activity, getString(R.string.error_payment_blocked), Toast.LENGTH_SHORT).show()
            24 -> if (showPaiementABord()) selectPaiementABord() else Toast.makeText(activity, getString(R.string.error_payment_blocked), Toast.LENGTH_SHORT).show()
            -1 -> onNoPaymentClick()
        }
    }

    private fun showPaiementEnCompte(): Boolean {
        val mCurrentProfileJson = BaseActivity.mPreferences.getString("profile", null)
        val profile = if (mCurrentProfileJson != null) Gson().fromJson(mCurrentProfileJson, Profile::class.java) else null
        // Account payment is offered only when service_code is not empty, a stored profile parses,
        // and deferredPayment is exactly 1. A null deferredPayment hides it.
        return !(BaseActivity.mPreferences.getString("service_code", "")
                .equals("") || profile == null) && profile.deferredPayment != null && profile.deferredPayment == 1
    }

    private fun showPaiementABord(): Boolean {
        return Utils.getPaymentSpeFromId(24) != null
    }

    private fun showPaiementCbInApp(): Boolean {
        // In-app card needs both a configured payment entry and the akosCbEnabled preference.
        return Utils.getPaymentSpeFromId(94) != null && prefs.akosCbEnabled
    }

    private fun showPaiementCbOnboard(): Boolean {
        return Utils.getPaymentSpeFromId(3) != null
    }

    private fun showPaiementAmex(): Boolean {
        return Utils.getPaymentSpeFromId(2) != null
    }

    private fun showPaiementEspeces(): Boolean {
        return Utils.getPaymentSpeFromId(21) != null
    }

    private fun akosCbUser(): String? {
        return BaseActivity.mPreferences.getString("akoscb_user", null)
    }

    private fun activatePaiementEnCompte(current: Long): Boolean {
        val mCurrentProfileJson = BaseActivity.mPreferences.getString("profile", null)
        val profile = if (mCurrentProfileJson != null) Gson().fromJson(mCurrentProfileJson, Profile::class.java) else null
        if (profile == null) return false

        // On an allowed day, account payment is active unless timetables restrict it to given time slots
        var result = false
        // On a disallowed day the result is always false. On an allowed day, a null or empty
        // timetable list means the whole day is open. Otherwise the current time must fall in at
        // least one slot. For example, with slots 08:00–12:00 and 14:00–18:00, 13:00 gives false
        // and 15:30 gives true.
        if (Utils.isAllowedDay(profile.allowedDays, Utils.getDay(current))) {
            result = true
            profile.timetables?.let { timetables ->
                val items = timetables.items
                if (!items.isNullOrEmpty()) {
                    result = false
                    // The loop has no break, so a later slot that does not match cannot undo an
                    // earlier match.
                    for (tt in items) {
                        if (Utils.isTimeBetweenTwoTime(tt.start, tt.end, Utils.getFormattedTime(current))) {
                            result = true
                        }
                    }
                }
            }
        }

        Utils.loge("CommandFragment", "Paiement en facturation " + if(result) "activé" else "désactivé")
        // This caches the result for defaultMethodPayment, so calling this check also changes
        // which default is computed.
        paymentInAccountActivated = result
        return paymentInAccountActivated
    }

    /**
     * Exactly one flag is expected to be true. The matching row gets the accent colour and the
     * others get the theme's normal control colour.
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
        // A disabled card row is always greyed, even if cbInApp is true, so a disabled method
        // never looks selected.
        if (mPaymentMethodCC?.isEnabled == true) {
            mPaymentMethodCCImage?.setColorFilter(ContextCompat.getColor(requireContext(), if (cbInApp) R.color.colorAccent else ThemeUtils.getColorControlNormal(requireContext())))
            mPaymentMethodCCText?.setTextColor(ContextCompat.getColor(requireContext(), if (cbInApp) R.color.colorAccent else ThemeUtils.getColorControlNormal(requireContext())))
        } else {
            mPaymentMethodCCImage?.setColorFilter(ContextCompat.getColor(requireContext(), R.color.grey_450), PorterDuff.Mode.SRC_ATOP)
            mPaymentMethodCCText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey_450))
        }
        // The account row follows the same rule: its disabled state overrides the enCompte flag.
        if (mPaymentMethodEnCompte?.isEnabled == true) {
            mPaymentMethodEnCompteText?.setTextColor(ContextCompat.getColor(requireContext(), if (enCompte) R.color.colorAccent else ThemeUtils.getColorControlNormal(requireContext())))
            mPaymentMethodEnCompteImage?.setColorFilter(ContextCompat.getColor(requireContext(), if (enCompte) R.color.colorAccent else ThemeUtils.getColorControlNormal(requireContext())))
        } else {
            mPaymentMethodEnCompteText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey_450))
            mPaymentMethodEnCompteImage?.setColorFilter(ContextCompat.getColor(requireContext(), R.color.grey_450))
        }
    }

    private fun selectPaiementABord() {
        Utils.loge("CommandFragment", "selectPaiementABord()")
        val paiement_method_id = 24
        // Persisting the id lets selectDefaultPayment restore it next time. apply() writes
        // asynchronously.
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
        // The header is refreshed after the preference and field are set, so both already hold the
        // new id.
        changeHeaderPaymentInfos(paiement_method_id)
    }

    private fun selectPaiementEspeces() {
        Utils.loge("CommandFragment", "selectPaiementEspeces()")
        val paiement_method_id = 21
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
        val paiement_method_id = 3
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

    /**
     * These views and the marker are shared by every instance of the fragment.
     */
    companion object {
        private var mPaymentMethodText: TextView? = null
        private var mPaymentMethodCCText: TextView? = null
        private var mPaymentMethodCC: View? = null
        internal var mEndMarker: Marker? = null

        /**
         * Each vehicle button passes its fixed type id to selectVehicleType.
         */
        private fun onCreateViewLambda3(fragment: CommandFragment, it: View?) {
            fragment.selectVehicleType(22)
        }

        private fun onCreateViewLambda4(fragment: CommandFragment, it: View?) {
            fragment.selectVehicleType(11)
        }

        private fun onCreateViewLambda5(fragment: CommandFragment, it: View?) {
            fragment.selectVehicleType(12)
        }

        private fun onCreateViewLambda6(fragment: CommandFragment, it: View?) {
            fragment.selectVehicleType(23)
        }

        private fun onCreateViewLambda7(fragment: CommandFragment, it: View?) {
            fragment.selectVehicleType(4)
        }

        private fun onCreateViewLambda8(fragment: CommandFragment, it: View?) {
            // A price is requested only once a destination marker exists, because the route is
            // incomplete without it.
            fragment.checkSelectedPayment(24)
            if (mEndMarker != null) {
                fragment.showPrice()
            }
        }

        private fun onCreateViewLambda9(fragment: CommandFragment, it: View?) {
            fragment.checkSelectedPayment(21)
            if (mEndMarker != null) {
                fragment.showPrice()
            }
        }

        private fun onCreateViewLambda10(fragment: CommandFragment, it: View?) {
            fragment.checkSelectedPayment(3)
            if (mEndMarker != null) {
                fragment.showPrice()
            }
        }

        private fun onCreateViewLambda11(fragment: CommandFragment, it: View?) {
            fragment.checkSelectedPayment(2)
            if (mEndMarker != null) {
                fragment.showPrice()
            }
        }

        private fun onCreateViewLambda12(fragment: CommandFragment, it: View?) {
            fragment.checkSelectedPayment(94)
            if (mEndMarker != null) {
                fragment.showPrice()
            }
        }

        private fun onCreateViewLambda13(fragment: CommandFragment, it: View?) {
            fragment.checkSelectedPayment(1)
            if (mEndMarker != null) {
                fragment.showPrice()
            }
        }
    }

}
