package fr.calnofen.allexi.utils

import com.welremex.tessa.demo.R

/**
 * Bank card helpers of the payment rows.
 */
object CreditCardUtils {

    /** The logo of a card's brand (Variables.AKOSCB.CARD.TYPE), a plain card when it is unknown. */
    fun getIconByType(type: String?): Int = if (type == null) R.drawable.ic_card_other else Utils.getCardBrandFromStr(type)
}
