package fr.calnofen.allexi.network

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import fr.calnofen.allexi.utils.Utils
import org.json.JSONObject

/**
 * The Firebase Cloud Messaging token of this device, sent to the booking server so that it can
 * push the trip's changes to the signed-in user.
 */
object TokenFcmRequest {

    private const val TAG = "TokenFcmRequest"

    /** Sends token for the signed-in account; the answer is only logged. */
    fun updateTokenRequest(token: String) {
        val request = Network.Builder.post(URL.FCM_TOKEN)
            .setTag(UrlTag.FCM_TOKEN)
            .addHeaders("Authorization", "Basic " + Network.authStr)
            .addBodyParameter("token", token)
            .addBodyParameter("platform", "android")
        Network.request(request).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                // optInt gives 0 when the answer has no statusCode.
                Utils.logd(TAG, "Token FCM envoyé : " + response.optInt("statusCode"))
            }

            override fun onError(anError: ANError) {
                // No retry: a failed send stays failed until the next call.
                Utils.loge(TAG, "ERREUR envoi du token FCM : " + anError.errorCode + " " + anError.errorBody)
            }
        })
    }
}
