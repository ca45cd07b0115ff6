package fr.calnofen.allexi.main

import androidx.annotation.DrawableRes

/**
 * A payment entry of the payment menu: its payment id, its label and icon, its place in the menu
 * and whether it can be chosen.
 */
data class PaymentType(
    val id: Int,
    val label: String,
    @DrawableRes val icon: Int,
    val position: Int,
    val enabled: Boolean
)
