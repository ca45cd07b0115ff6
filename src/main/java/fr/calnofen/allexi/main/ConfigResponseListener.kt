/*
 * Parses the Akoscb configuration received as JSON with Gson and stores it in the global
 * Variables.AKOSCB.CONFIG.
 */
package fr.calnofen.allexi.main

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import fr.calnofen.allexi.model.AkoscbConfig
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import org.json.JSONObject

internal class ConfigResponseListener : JSONObjectRequestListener {
    override fun onResponse(response: JSONObject) {
        try {
            // If parsing throws, the error is only logged and CONFIG keeps its previous value.
            Variables.AKOSCB.CONFIG = Gson().fromJson(response.toString(), AkoscbConfig::class.java)
            Utils.logi("CommandFragment", "Configuration AKOSCB : " + Variables.AKOSCB.CONFIG)
        } catch (e: Exception) {
            Utils.loge("CommandFragment", "Erreur Configuration AKOSCB : " + e.message)
        }

    }

    /**
     * A failed request also leaves CONFIG unchanged.
     */
    override fun onError(anError: ANError) {
        Utils.loge("CommandFragment", "ERREUR Configuration AKOSCB : Impossible de récupérer la configuration")
    }
}
