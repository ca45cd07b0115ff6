package fr.calnofen.allexi.main

/**
 * The payment methods the user can pick on the order panel, as the analytics event names them:
 * cash, Amex card, in-app card, account and card on board.
 */
enum class PaymentMethod {
    ESPECES,
    CB,
    CARD,
    ACCOUNT,
    CB_ONBOARD
}
