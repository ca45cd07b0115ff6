package fr.calnofen.allexi.network

import android.os.Handler
import android.os.Looper
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseAndJSONArrayRequestListener
import com.google.android.gms.maps.model.LatLng
import com.welremex.tessa.demo.BuildConfig
import fr.calnofen.allexi.utils.Utils
import kotlin.concurrent.thread

/**
 * The companies of the dispatch hub that serve a position, each with the specificities it offers
 * (a JSON array of model.Available).
 */
object AvailableRequest {

    /**
     * Asks the hub for the companies serving latLng, with a valid access token (renewed first when
     * needed, off the main thread). Without a token the listener gets an error and no request is
     * made. The listener is answered on the main thread.
     */
    fun getAvailable(latLng: LatLng, listener: OkHttpResponseAndJSONArrayRequestListener) {
        // A new thread per call, because the token calls block on the network.
        thread {
            // The order matters. A valid token is used as it is; otherwise the refresh token is
            // tried, and the client credentials only if that fails. The && chain stops at the
            // first success.
            if (!TokenRequest.accessTokenIsValid() && !TokenRequest.accesToken(true) && !TokenRequest.accesToken()) {
                Utils.loge("AvailableRequest", "Impossible de récupérer le token")
                val error = ANError("Impossible de récupérer le token", 0, null, "connectionError", null)
                // Posted to the main looper, so errors reach the listener on the same thread as
                // answers.
                Handler(Looper.getMainLooper()).post { listener.onError(error) }
                return@thread
            }
            val builder = Network.Builder.getHub(URL.AVAILABLE)
                .setTag(UrlTag.AVAILABLE)
                .addHeaders("Authorization", "Bearer " + TokenRequest.accessToken)
                .addHeaders("Domain-Id", BuildConfig.DOMAIN_ID)
                .addQueryParameter("latitude", latLng.latitude.toString())
                .addQueryParameter("longitude", latLng.longitude.toString())
            Network.request(builder).getAsOkHttpResponseAndJSONArray(listener)
        }
    }
}
