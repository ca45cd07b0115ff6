package fr.calnofen.allexi.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Point
import android.location.Geocoder
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewAnimationUtils
import androidx.core.animation.doOnEnd
import androidx.core.content.ContextCompat
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.main.ListenerAddFromPos
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.model.Spe
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.hypot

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
                // The caller's own place object is filled in and handed back, not a copy.
                val found = getAddressFromLatLng(context, place.latitude, place.longitude) ?: return place
                // Only non-null fields overwrite, so a sparse answer keeps what the place already
                // had.
                if (found.number != null) place.number = found.number
                if (found.street != null) place.street = found.street
                if (found.zipCode != null) place.zipCode = found.zipCode
                if (found.city != null) place.city = found.city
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

    /** Shows view with a circular reveal from its centre (at once when it is not on screen). */
    fun revealView(view: View?) {
        if (view == null) return
        // A circular reveal can't start on a detached view, so such a view is just shown.
        if (!view.isAttachedToWindow) {
            view.visibility = View.VISIBLE
            return
        }
        // The full diagonal is at least the centre-to-corner distance, so the circle ends up
        // covering the whole view: 300 × 400 px gives 500.
        val radius = hypot(view.width.toDouble(), view.height.toDouble()).toFloat()
        val animator = ViewAnimationUtils.createCircularReveal(view, view.width / 2, view.height / 2, 0f, radius)
        // Made visible before the animation starts, or the reveal would run on a hidden view.
        view.visibility = View.VISIBLE
        animator.start()
    }

    /** Hides view with a circular reveal run backwards, into its centre. */
    fun unrevealView(view: View?) {
        if (view == null) return
        if (!view.isAttachedToWindow) {
            view.visibility = View.INVISIBLE
            return
        }
        val radius = hypot(view.width.toDouble(), view.height.toDouble()).toFloat()
        val animator = ViewAnimationUtils.createCircularReveal(view, view.width / 2, view.height / 2, radius, 0f)
        // Hidden only once the circle has shrunk to nothing; INVISIBLE keeps its room in the
        // layout.
        animator.doOnEnd { view.visibility = View.INVISIBLE }
        animator.start()
    }

    /** dp in pixels of context's screen. */
    fun convertDpToPixel(dp: Int, context: Context): Float = context.convertDpToPx(dp.toFloat())

    /** The screen's size in pixels. */
    fun screenSize(activity: Activity): Point {
        val metrics = activity.resources.displayMetrics
        return Point(metrics.widthPixels, metrics.heightPixels)
    }

    /** How many columns columnWidthDp wide fit across the screen, at least one. */
    fun calculateNbOfColumns(context: Context, columnWidthDp: Int): Int {
        val metrics = context.resources.displayMetrics
        // 1080 px at density 2.625 is about 411 dp; with 150 dp columns that gives 2.
        val screenWidthDp = metrics.widthPixels / metrics.density
        // Float division: a width of 0 gives infinity, which toInt turns into Int.MAX_VALUE.
        return maxOf(1, (screenWidthDp / columnWidthDp).toInt())
    }

    /** The payment specificity of this id among those offered at the current position. */
    fun getPaymentSpeFromId(id: Int): Spe.Value? = speFromId(Variables.SPE.PAYMENT_MAP, id)

    fun getPassengerSpeFromId(id: Int): Spe.Value? = speFromId(Variables.SPE.PASSENGERS_MAP, id)

    fun getVehicleSpeFromId(id: Int): Spe.Value? = speFromId(Variables.SPE.VEHICLE_MAP, id)

    /** The payment specificity of this id among all those the operator knows (SPE.INITIAL_PAYMENT_MAP). */
    fun getInitialPaymentSpeFromId(id: Int): Spe.Value? = speFromId(Variables.SPE.INITIAL_PAYMENT_MAP, id)

    /** The first entry of map with this id; entries without an id never match. */
    private fun speFromId(map: Array<Spe.Value>?, id: Int): Spe.Value? =
        map?.firstOrNull { it.id != null && it.id == id }

    /**
     * Whether day (1 = Monday … 7 = Sunday, see getDay) is one of allowedDays. No list at all
     * allows every day.
     */
    fun isAllowedDay(allowedDays: List<Int>?, day: Int): Boolean = allowedDays == null || allowedDays.contains(day)

    /** The day of the week of time (milliseconds) in Paris: 1 = Monday … 7 = Sunday (ISO 8601). */
    fun getDay(time: Long): Int {
        val calendar = Calendar.getInstance(getParisTimeZone())
        calendar.timeInMillis = time
        // DAY_OF_WEEK runs 1 = Sunday … 7 = Saturday: Sunday gives (1 + 5) % 7 + 1 = 7, Monday (2
        // + 5) % 7 + 1 = 1.
        return (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
    }

    /**
     * Whether time lies in the slot [start, end[, all three as "HH:mm" (seconds, if any, are
     * ignored). A slot whose end is before its start runs over midnight: "22:00"–"02:00" holds
     * "23:30" and "01:00". A missing or unreadable bound gives false.
     */
    fun isTimeBetweenTwoTime(start: String?, end: String?, time: String?): Boolean {
        val from = minutesOfDay(start) ?: return false
        val to = minutesOfDay(end) ?: return false
        val at = minutesOfDay(time) ?: return false
        // Equal bounds make an empty slot: no time is inside it.
        return if (from <= to) at in from until to else at >= from || at < to
    }

    private fun minutesOfDay(time: String?): Int? {
        val parts = time?.trim()?.split(":") ?: return null
        if (parts.size < 2) return null
        val hours = parts[0].toIntOrNull() ?: return null
        val minutes = parts[1].toIntOrNull() ?: return null
        // Hour 24 is accepted, so "24:00" as an end reads as 1440, after every time of the day.
        if (hours !in 0..24 || minutes !in 0..59) return null
        return hours * 60 + minutes
    }

    /** time (milliseconds) as "HH:mm" in Paris. */
    fun getFormattedTime(time: Long): String = format("HH:mm", time)

    /** Now, in milliseconds. */
    val currentTimestamp: Long
        get() = System.currentTimeMillis()

    /** A booking's date as shown to the user: "12/06/2024 à 14:30" (Paris time). */
    fun timeToStrDate(time: Long): String = format("dd/MM/yyyy 'à' HH:mm", time)

    /** A date as the booking list (URL.BOOKING_READ) reads it: "2024-06-12 14:30:00" (Paris time). */
    fun timeToBookingReadFormat(time: Long): String = format("yyyy-MM-dd HH:mm:ss", time)

    /** A date for the logs: "12/06/2024 14:30" (Paris time). */
    fun getFormattedDate(time: Long): String = format("dd/MM/yyyy HH:mm", time)

    /** Whether time lies between start and end, both included. */
    fun isTimestampBetweenTwoTimestamp(start: Long, end: Long, time: Long): Boolean = time in start..end

    /** The operator's time zone: every booking time is Paris time. */
    fun getParisTimeZone(): TimeZone = TimeZone.getTimeZone("Europe/Paris")

    /** A booking's date as the booking server takes it (BookingRequest): "2024-06-12 14:30:00" (Paris time). */
    fun timeMillisToStrDate(time: Long): String = format("yyyy-MM-dd HH:mm:ss", time)

    /** time as ISO 8601 with its Paris offset: "2024-06-12T14:30:00+02:00". */
    fun getTimeISO8601(time: Long): String = format("yyyy-MM-dd'T'HH:mm:ssXXX", time)

    private fun format(pattern: String, time: Long): String {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; Locale.FRANCE
        // keeps the "à" and the digits as written.
        val sdf = SimpleDateFormat(pattern, Locale.FRANCE)
        sdf.timeZone = getParisTimeZone()
        return sdf.format(Date(time))
    }

    /**
     * 90 minutes, 5 400 000 ms, gives 1.5.
     */
    fun convertMillisToHours(millis: Long): Double = millis / 3_600_000.0

    fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** The device's language as an ISO 639 code ("fr"), for the texts the server sends back. */
    fun getLangageIso639(): String = Locale.getDefault().language

    /**
     * The short passenger text of the panel's header from the passenger label: its numbers joined
     * by a dash ("De 1 à 4 passagers" gives "1-4"), the label itself when it has none.
     */
    fun getHeaderPassengerText(label: String?): String {
        if (label == null) return ""
        // Every run of digits counts, in order: "4 passagers" gives "4", "De 1 à 4" gives "1-4".
        val numbers = Regex("\\d+").findAll(label).map { it.value }.toList()
        return if (numbers.isEmpty()) label else numbers.joinToString("-")
    }

    /** The search session's token of the Places SDK (Variables.PLACES.sessionToken), null between sessions. */
    var sessionToken: AutocompleteSessionToken?
        get() = Variables.PLACES.sessionToken
        set(value) {
            // Kept in Variables, so this property and Variables.PLACES.sessionToken are always the
            // same value.
            Variables.PLACES.sessionToken = value
        }

    /**
     * The address at these coordinates (number, street, zip code, city, coordinates), geocoded
     * at once: it blocks, like Geocoder. Null without a context or coordinates, or when nothing
     * is found.
     */
    fun getAddressFromLatLng(context: Context?, latitude: Double?, longitude: Double?): PlaceModel? {
        if (context == null || latitude == null || longitude == null) return null
        val address = try {
            // Only the nearest address is asked for; this blocks, so call it off the main thread,
            // as getAddressFromPlace does.
            Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1)?.firstOrNull()
        } catch (e: IOException) {
            // The geocoding service could not be reached; this counts as nothing found.
            loge("Utils", "Géocodage impossible : " + e.message)
            null
        } catch (e: IllegalArgumentException) {
            // Geocoder refuses a latitude outside [-90, 90] or a longitude outside [-180, 180].
            loge("Utils", "Coordonnées invalides : $latitude, $longitude")
            null
        } ?: return null
        val place = PlaceModel()
        place.latitude = latitude
        place.longitude = longitude
        // An empty number is left unset, while street and zip code take whatever comes back, null
        // included.
        if (!address.subThoroughfare.isNullOrEmpty()) place.number = address.subThoroughfare
        place.street = address.thoroughfare
        place.zipCode = address.postalCode
        // A locality that is the text "null" counts as missing, as in FetchAddressIntentService.
        place.city = if (address.locality != null && "null" != address.locality) address.locality
            else if ("null" != address.subLocality) address.subLocality else null
        return place
    }
}

/** dp in pixels of this context's screen. */
fun Context.convertDpToPx(dp: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)

/** Stores a Double without losing precision, as the bits of a Long. */
fun SharedPreferences.Editor.putDouble(key: String, value: Double): SharedPreferences.Editor =
    putLong(key, java.lang.Double.doubleToRawLongBits(value))

/**
 * Without this check, getLong's 0 would come back as 0.0 instead of defaultValue; a key not
 * written by putDouble may fail in getLong with ClassCastException.
 */
fun SharedPreferences.getDouble(key: String, defaultValue: Double): Double =
    if (contains(key)) java.lang.Double.longBitsToDouble(getLong(key, 0)) else defaultValue
