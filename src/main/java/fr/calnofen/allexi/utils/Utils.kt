package fr.calnofen.allexi.utils

import android.content.SharedPreferences
import android.util.Log
import com.welremex.tessa.demo.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Helpers shared by the whole app.
 */
object Utils {

    fun logd(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun logi(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun logw(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun loge(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    /** A bank card's expiry as "MM/yy", from its time in milliseconds; empty when unknown. */
    fun longToCbExpStrDate(date: Long?): String =
        if (date == null) "" else SimpleDateFormat("MM/yy", Locale.FRANCE).format(Date(date))

    /** The logo of a card brand (Variables.AKOSCB.CARD.TYPE), a plain card for any other brand. */
    fun getCardBrandFromStr(type: String): Int = when (type) {
        Variables.AKOSCB.CARD.TYPE.VISA -> R.drawable.ic_card_visa
        Variables.AKOSCB.CARD.TYPE.MASTER_CARD -> R.drawable.ic_card_mastercard
        else -> R.drawable.ic_card_other
    }
}

/** Stores a Double without losing precision, as the bits of a Long. */
fun SharedPreferences.Editor.putDouble(key: String, value: Double): SharedPreferences.Editor =
    putLong(key, java.lang.Double.doubleToRawLongBits(value))

fun SharedPreferences.getDouble(key: String, defaultValue: Double): Double =
    if (contains(key)) java.lang.Double.longBitsToDouble(getLong(key, 0)) else defaultValue
