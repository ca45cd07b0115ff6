package fr.calnofen.allexi.utils

import android.content.SharedPreferences
import android.util.Log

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
}

/** Stores a Double without losing precision, as the bits of a Long. */
fun SharedPreferences.Editor.putDouble(key: String, value: Double): SharedPreferences.Editor =
    putLong(key, java.lang.Double.doubleToRawLongBits(value))

fun SharedPreferences.getDouble(key: String, defaultValue: Double): Double =
    if (contains(key)) java.lang.Double.longBitsToDouble(getLong(key, 0)) else defaultValue
