package fr.calnofen.allexi.network

import android.util.Base64
import androidx.preference.PreferenceManager
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANRequest
import com.welremex.tessa.demo.BuildConfig
import fr.calnofen.allexi.main.BaseActivity
import fr.calnofen.allexi.main.MainApplication
import fr.calnofen.allexi.utils.Variables

/**
 * Requests to the booking server. Its base URL is BuildConfig.SERVER_HOST_NAME, or the system
 * property "server.host.name" when set (to reach a server on this machine). The dispatch hub
 * (radar, available companies) is reached the same way through BuildConfig.HUB_HOST_NAME and the
 * system property "hub.host.name".
 */
class Network {

    class Builder {
        companion object {
            /**
             * A getter, not a stored value: the property is read on every request, so setting it
             * takes effect without a restart.
             */
            private val serverHost: String
                get() = System.getProperty("server.host.name") ?: BuildConfig.SERVER_HOST_NAME

            fun get(url: String): ANRequest.GetRequestBuilder = AndroidNetworking.get(serverHost + url)

            fun get(url: URL): ANRequest.GetRequestBuilder = get(url.endpoint)

            fun post(url: String): ANRequest.PostRequestBuilder = AndroidNetworking.post(serverHost + url)

            fun post(url: URL): ANRequest.PostRequestBuilder = post(url.endpoint)

            fun put(url: String): ANRequest.PutRequestBuilder = AndroidNetworking.put(serverHost + url)

            fun delete(url: String): ANRequest.DeleteRequestBuilder = AndroidNetworking.delete(serverHost + url)

            private val hubHost: String
                get() = System.getProperty("hub.host.name") ?: BuildConfig.HUB_HOST_NAME

            /** A GET on the dispatch hub rather than the booking server. */
            fun getHub(url: URL): ANRequest.GetRequestBuilder = AndroidNetworking.get(hubHost + url.endpoint)
        }
    }

    companion object {
        fun request(builder: ANRequest.GetRequestBuilder): ANRequest = builder.build()

        /** PUT and DELETE builders are POST builders with another method, so they go through here too. */
        fun request(builder: ANRequest.PostRequestBuilder): ANRequest = builder.build()

        /**
         * The Basic credentials of the signed-in account: Base64 of "username:password" as stored
         * at sign-in (the e-mail stands for the username when no username is stored). Callers
         * prefix it with "Basic ".
         */
        val authStr: String
            get() {
                // Uses the activity's preferences when they are set, otherwise the application's
                // default ones. With neither, the user and password are both empty.
                val preferences = BaseActivity.mPreferences
                    ?: MainApplication.getInstance()?.let { PreferenceManager.getDefaultSharedPreferences(it) }
                var user = preferences?.getString(Variables.TOKEN.USR_NAME, "") ?: ""
                // A username that is stored but empty also falls back to the e-mail.
                if (user.isEmpty()) user = preferences?.getString("email", "") ?: ""
                val password = preferences?.getString(Variables.TOKEN.PWD, "") ?: ""
                // NO_WRAP keeps the header value on one line. Example: "a:b" gives "YTpi", and no
                // stored credentials give ":" and so "Og==".
                return Base64.encodeToString("$user:$password".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            }
    }
}
