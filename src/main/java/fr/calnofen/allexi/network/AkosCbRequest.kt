package fr.calnofen.allexi.network

import android.app.Activity
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import fr.calnofen.allexi.main.MainApplication
import fr.calnofen.allexi.main.prefs
import fr.calnofen.allexi.model.AkoscbUser
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables

/**
 * The account of the in-app card payment service (AKOS CB) of the signed-in user, and whether the
 * user may pay with it. Both are kept in the app's default preferences (those of
 * BaseActivity.mPreferences): the account as JSON under Variables.AKOSCB.AKOSCB_USER, the flag as
 * prefs.akosCbEnabled (read by the settings' bank-cards row and the in-app card payment).
 */
object AkosCbRequest {

    /**
     * Not cached: each use fetches the default preferences from the application instance, so no
     * activity is held.
     */
    private val preferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance())

    /** True once the account has been read and is not blocked (see setAkosCBUser). */
    fun isAkosCBUser(): Boolean = prefs.akosCbEnabled

    fun setAkosCBUser(isAkosCbUser: Boolean) {
        // Only the flag changes; the stored account is left as it is.
        prefs.akosCbEnabled = isAkosCbUser
    }

    /**
     * Asks the booking server for the user's account (cards included); listener gets its JSON on
     * the main thread. Nothing is asked for an activity that is finishing.
     */
    fun getAkoscbUser(activity: Activity, listener: JSONObjectRequestListener) {
        if (activity.isFinishing) {
            Utils.logw("AkosCbRequest", "Utilisateur AKOSCB non demandé : l'écran se ferme")
            return
        }
        // Basic credentials of the signed-in account (Network.authStr), not the hub's bearer
        // token.
        val request = Network.Builder.get(URL.AKOSCB_USER)
            .setTag(UrlTag.AKOSCB_USER)
            .addHeaders("Authorization", "Basic " + Network.authStr)
        Network.request(request).getAsJSONObject(listener)
    }

    /** Keeps the account for this run (Variables.AKOSCB.USER) and the next ones (preferences). */
    fun saveAkoscbUser(user: AkoscbUser) {
        // Memory first, then preferences; apply() writes to disk in the background, so later reads
        // in this run use the in-memory copy.
        Variables.AKOSCB.USER = user
        preferences.edit().putString(Variables.AKOSCB.AKOSCB_USER, Gson().toJson(user)).apply()
    }
}
