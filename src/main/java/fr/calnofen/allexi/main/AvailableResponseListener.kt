/*
 * Handles the JSON array answer to an availability request for a position. Each element is parsed
 * into an Available, and the payment specificities of all entries are merged into one list with no
 * duplicate ids. The list replaces the global Variables.SPE.PAYMENT_MAP before
 * fragment.updatePayments is called, so the fragment reads the new array.
 */
package fr.calnofen.allexi.main

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseAndJSONArrayRequestListener
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import fr.calnofen.allexi.model.Available
import fr.calnofen.allexi.model.Spe
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import okhttp3.Response
import org.json.JSONArray

internal class AvailableResponseListener(
    private val latLng: LatLng,
    private val fragment: CommandFragment) : OkHttpResponseAndJSONArrayRequestListener {

    override fun onResponse(okHttpResponse: Response, response: JSONArray?) {
        // A null body leaves PAYMENT_MAP and the fragment's payments untouched.
        if (response == null) return

        Utils.logd("CommandFragment", "getAvailable() - latitude = " + latLng.latitude + " - longitude = " + latLng.longitude)

        // An empty array gives IntRange(0, -1), which is empty, so nothing is parsed and
        // PAYMENT_MAP becomes an empty array.
        val availables = IntRange(0, response.length() - 1)
            .map { Gson().fromJson(response.getJSONObject(it).toString(), Available::class.java) }

        val newSpeMap = arrayListOf<Spe.Value>()

        for (available in availables) {
            val specificities = available.specificities
            val label = available.name
            val id = available.id.toString()
            val debugSpe = specificities.contentToString()

            Utils.logd("CommandFragment", "Spécificités disponibles pour la compagnie $label ($id) : $debugSpe")

            for (newSpe in specificities) {
                Utils.logd("CommandFragment", "newSpe : ${newSpe.label} (${newSpe.id}) Compagnie ${available.id}")
                val speId = newSpe.id

                // A specificity is kept only when it has an id, no kept entry has the same id,
                // speIsPayment accepts it and getInitialPaymentSpeFromId returns non-null. For
                // example, if two companies both offer id 3, only the first one met is added.
                if (speId != null
                    && newSpeMap.find { it.id == speId } == null
                    && Variables.SPE.ID.PAYMENT.speIsPayment(newSpe)
                    && Utils.getInitialPaymentSpeFromId(speId) != null) {
                    Utils.logd("CommandFragment", "Ajout du moyen de paiement ${newSpe.label} (${newSpe.id})")
                    newSpeMap.add(newSpe)
                }
            }
        }

        Utils.logw("CommandFragment", "Moyens de paiement disponibles acceptés par l'application : $newSpeMap")

        Variables.SPE.PAYMENT_MAP = newSpeMap.toTypedArray()

        fragment.updatePayments()
    }

    override fun onError(anError: ANError?) {
        Utils.loge("CommandFragment", "getAvailable - erreur code = " + anError?.errorCode + " - erreur body = " + anError?.errorBody)
    }
}
