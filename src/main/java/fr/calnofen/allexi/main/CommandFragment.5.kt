package fr.calnofen.allexi.main

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.gson.Gson
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.model.AkoscbUser
import fr.calnofen.allexi.model.Card
import fr.calnofen.allexi.network.AkosCbRequest
import fr.calnofen.allexi.utils.CreditCardUtils
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import java.util.Date

/**
 * Command screen fragment. It keeps the selected payment method and shows it in the payment header
 * and the payment method rows.
 */
class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver, OnMapsSdkInitializedCallback {
    // Déclarations des éléments de vue
    private var mPaymentHeaderImage: ImageView? = null
    private var mPaymentMethodEnCompte: View? = null
    private var mPaymentMethodCCImage: ImageView? = null
    // Déclarations des variables
    internal var selectedPaymentMethod: Int? = null
    
    
    // Private methods ----------------------------------------------------------------------------------------------------------------------------
    private fun onNoPaymentClick() {
        // Enregistrement du moyen de paiement choisi
        BaseActivity.mPreferences.edit().putInt("paiement_method", -1).apply()
        // The in-memory value mirrors the "paiement_method" preference. Both must be written
        // together so the header and the saved choice agree.
        selectedPaymentMethod = -1
        updatePaymentUI(false, false, false, false, false, false)
        // Mise à jour de l'en-tête de paiement
        changeHeaderPaymentInfos(-1)
    }

    /**
     * Code 2 lights the sixth row flag; code 1 lights the fifth; the in-app card lights the
     * fourth.
     */
    private fun selectPaiementAmex() {
        Utils.loge(CLASS_TAG, "selectPaiementAmex()")
        // Enregistrement du moyen de paiement choisi
        BaseActivity.mPreferences.edit().putInt("paiement_method", 2).apply()
        selectedPaymentMethod = 2
        updatePaymentUI(false, false, false, false, false, true)
        // Mise à jour de l'en-tête de paiement
        changeHeaderPaymentInfos(2)
    }

    private fun selectPaiementEnCompte() {
        Utils.loge(CLASS_TAG, "selectPaiementEnCompte()")
        // Enregistrement du moyen de paiement choisi
        BaseActivity.mPreferences.edit().putInt("paiement_method", 1).apply()
        selectedPaymentMethod = 1
        updatePaymentUI(false, false, false, false, true, false)
        // Mise à jour de l'en-tête de paiement
        changeHeaderPaymentInfos(1)
    }

    /**
     * Handles the in-app card payment method (code 94). With auto false it reacts to a user tap:
     * it opens the card menu, or CreditCardsActivity when no card is saved. With auto true it only
     * reconciles the selected card with the stored preferred flag. isSelected decides whether the
     * method is saved and the row highlighted.
     */
    @SuppressLint("UseRequireInsteadOfGet")
    internal fun selectPaiementCbInApp(auto: Boolean, isSelected: Boolean = true) {
        Utils.loge(CLASS_TAG, "selectPaiementCbInApp - auto = $auto")
        // Check if user has credit cards and show the selected one if available, otherwise show that no card is saved
        if (AkosCbRequest.isAkosCBUser()) {
            val mCbUser = akosCbUser()
            if (mCbUser != null) {
                try {
                    val mAkoscbUser = Gson().fromJson(mCbUser, AkoscbUser::class.java)
                    val visibleCards = mAkoscbUser.visiblesCards
                    Utils.loge(CLASS_TAG, "selectPaiementCbInApp - visibles cards = $visibleCards")
                    if (visibleCards == null || visibleCards.isEmpty()) {
                        // No CB
                        Utils.loge(CLASS_TAG, "selectPaiementCbInApp - Aucune CB ajoutée")
                        mPaymentMethodCCImage?.setImageResource(R.drawable.ic_add_credit_card_wrapped)
                        // The text stays null until the shared fragment reference has been set.
                        mPaymentMethodCCText?.text = if (mFragment != null) mFragment?.getString(R.string.no_credit_card_saved) else null
                        if (!auto) {
                            startActivity(Intent(context, CreditCardsActivity::class.java))
                        }
                    } else {
                        if (visibleCards.isNotEmpty()) {
                            Utils.logw(
                                CLASS_TAG,
                                "selectPaiementCbInApp : ${if (visibleCards.size == 1) "Une carte de crédit a été trouvée" else "Plusieurs cartes de crédit ont étés trouvées"}"
                            )
                            mPaymentMethodCC?.isEnabled = true
                            // Check if auto selection
                            if (!auto) {
                                // Lists items
                                Utils.logw(CLASS_TAG, "selectPaiementCbInApp : Ouverture du menu avec les CB")
                                val context = Variables.BASE_ACTIVITY as Context
                                // When auto is false and cards exist, the card row view must
                                // already be set, or this throws and ends up in the catch below.
                                val menu = PopupMenu(context, mPaymentMethodCC!!)
                                for (card in visibleCards) {
                                    menu.menu.add(card.alias + " " + Utils.longToCbExpStrDate(card.expirationDate))
                                }
                                // Menu items hold only text, so the clicked card is found again by
                                // rebuilding the same "alias expiry" label. If two cards share
                                // alias and expiry, the last one in the list wins.
                                menu.setOnMenuItemClickListener label@{ searchItem: MenuItem ->
                                    var item: Card? = null
                                    for (card in visibleCards) {
                                        val numCb =
                                            card.alias + " " + Utils.longToCbExpStrDate(card.expirationDate)
                                        if (numCb.contentEquals(searchItem.title)) {
                                            item = card
                                        }
                                    }
                                    if (item != null) {
                                        if (isSelected) {
                                            updatePaymentUI(false, false, false, true, false, false)
                                        }
                                        if (item.preferredCard != true) {
                                            changeDefaultCard(item, true)
                                        }
                                    }
                                    // Returning false reports the click as not handled by this
                                    // listener.
                                    false
                                }
                                menu.show()
                            } else {
                                // Auto selection: the last preferred card, if any
                                var preferredCard: Card? = null
                                // If several cards are flagged preferred, the last one in the list
                                // wins.
                                for (card in visibleCards) {
                                    if (card.preferredCard == true) {
                                        preferredCard = card
                                    }
                                }
                                // With no preferred card, any earlier selection is cleared here.
                                // Only the single-card fallback below can restore it.
                                if (preferredCard != mCCSelected) {
                                    mCCSelected = preferredCard
                                }
                                // If nothing is selected set the first
                                if (mCCSelected == null && visibleCards.size == 1) {
                                    mCCSelected = visibleCards[0]
                                }
                                // If no card match reset
                                if (!visibleCards.contains(mCCSelected)) {
                                    mCCSelected = if (visibleCards.size == 1) visibleCards[0] else null
                                }
                                if (mCCSelected != null) {
                                    if (isSelected) {
                                        updatePaymentUI(false, false, false, true, false, false)
                                    }
                                    // A card that is not yet the default goes through
                                    // changeDefaultCard. Only the already-preferred card is drawn
                                    // directly here.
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
                                        // Label layout: "alias expiry" on the first line, the card
                                        // digits on the second.
                                        mPaymentMethodCCText?.text =
                                            String.format("%s %s\n%s", mCCSelected?.alias, mDate, mCarte)
                                    }
                                } else {
                                    Utils.logw(CLASS_TAG, "selectPaiementCbInApp : aucune CB préférée")
                                    mPaymentMethodCCImage?.setImageResource(R.drawable.ic_credit_card_wrapped)
                                    mPaymentMethodCCText?.text =
                                        if (mFragment != null) mFragment?.getString(R.string.no_credit_card_selected) else null
                                }
                            }
                        }
                    }
                    // Only an explicit selection saves code 94. With isSelected false, the header
                    // is refreshed only if 94 was already the current method.
                    if (isSelected) {
                        BaseActivity.mPreferences.edit().putInt("paiement_method", 94).apply()
                        this.selectedPaymentMethod = 94
                    }
                    if (selectedPaymentMethod != null && selectedPaymentMethod == 94) changeHeaderPaymentInfos(
                        94
                    )
                } catch (e: Exception) {
                    Utils.loge(
                        CLASS_TAG,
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
     * Whether the on-account row is enabled depends on the given time, which defaults to now.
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
     * Maps the stored payment codes to header text and icon. Codes with no branch leave the header
     * unchanged.
     */
    private fun changeHeaderPaymentInfos(selectedPaymentMethod: Int) {
        Utils.logw(CLASS_TAG, "changeHeaderPaymentInfos() : selectedPaymentMethod = $selectedPaymentMethod")
        when (selectedPaymentMethod) {
            24 -> {
                mPaymentHeaderText?.setText(R.string.payment_onboard)
                mPaymentHeaderImage?.setImageResource(R.drawable.ic_local_atm_wrapped)
            }
            21 -> {
                mPaymentHeaderText?.setText(R.string.payment_especes)
                mPaymentHeaderImage?.setImageResource(R.drawable.ic_local_atm_wrapped)
            }
            3 -> {
                mPaymentHeaderText?.setText(R.string.payment_cb_onboard)
                mPaymentHeaderImage?.setImageResource(R.drawable.ic_credit_card_wrapped)
            }
            1 -> {
                mPaymentHeaderText?.setText(R.string.payment_on_account)
                mPaymentHeaderImage?.setImageResource(R.drawable.ic_en_compte)
            }
            -1 -> {
                mPaymentHeaderText?.setText(R.string.select_payment)
                mPaymentHeaderImage?.setImageResource(R.drawable.ic_error)
            }
            2 -> {
                mPaymentHeaderText?.setText(R.string.payment_amex)
                mPaymentHeaderImage?.setImageResource(R.drawable.ic_credit_card_wrapped)
            }
            94 -> {
                // These defaults are set first, so a missing user, an empty list or a parse error
                // all leave a consistent "no card selected" header.
                mPaymentHeaderImage?.setImageResource(R.drawable.ic_credit_card_wrapped)
                mPaymentHeaderText?.setText(R.string.no_credit_card_selected)
                val mCbUser = akosCbUser()
                if (mCbUser != null) {
                    try {
                        val mAkoscbUser = Gson().fromJson(mCbUser, AkoscbUser::class.java)
                        val visibleCards = mAkoscbUser.visiblesCards
                        if (visibleCards.isNotEmpty()) {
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
                            CLASS_TAG,
                            "changeHeaderPaymentInfo() : Une erreur est survenue lors du traitement des cartes de crédit"
                        )
                    }
                }
            }
        }
    }

    // Static methods -----------------------------------------------------------------------------------------------------------------------------
    companion object {
        /**
         * These fields live in the companion object, so they are shared by every CommandFragment
         * instance. They also outlive any single view.
         */
        private const val CLASS_TAG = "CommandFragment"

        // Déclarations des éléments de vue
        private var mPaymentMethodCC: View? = null
        private var mPaymentMethodCCText: TextView? = null

        // Déclartions des éléments de fragment
        private var mFragment: CommandFragment? = null

        // Déclarations des éléments de modèle
        private var mCCSelected: Card? = null

        // Déclarations des variables
        private var mPaymentHeaderText: TextView? = null
    }
}
