package fr.calnofen.allexi.utils

import android.content.Context
import android.content.SharedPreferences
import android.location.Geocoder
import android.util.Log
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.main.ListenerAddFromPos
import fr.calnofen.allexi.model.PlaceModel
import java.io.IOException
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

    /**
     * Reverse-geocodes the place's coordinates off the main thread, fills in its number, street,
     * zip code and city, then hands it to listener on the main thread. Fields the address lacks
     * keep their value; without a context, coordinates or address the place comes back as it was.
     */
    fun getAddressFromPlace(context: Context?, place: PlaceModel, listener: ListenerAddFromPos) {
        object : CoroutinesAsyncTask<Void, Void, PlaceModel>("getAddressFromPlace") {
            override fun doInBackground(vararg params: Void?): PlaceModel {
                val latitude = place.latitude
                val longitude = place.longitude
                if (context == null || latitude == null || longitude == null) return place
                val address = try {
                    Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1)?.firstOrNull()
                } catch (e: IOException) {
                    loge("Utils", "Géocodage impossible : " + e.message)
                    null
                } catch (e: IllegalArgumentException) {
                    loge("Utils", "Coordonnées invalides : $latitude, $longitude")
                    null
                }
                if (address != null) {
                    if (!address.subThoroughfare.isNullOrEmpty()) place.number = address.subThoroughfare
                    if (address.thoroughfare != null) place.street = address.thoroughfare
                    if (address.postalCode != null) place.zipCode = address.postalCode
                    if (address.locality != null && "null" != address.locality) {
                        place.city = address.locality
                    } else if (address.subLocality != null && "null" != address.subLocality) {
                        place.city = address.subLocality
                    }
                }
                return place
            }

            override fun onPostExecute(result: PlaceModel) {
                listener.onFinish(result)
            }
        }.execute()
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
