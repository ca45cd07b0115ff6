/*
 * Handles the answer to a default card change request. On HTTP 200 it starts a second request for
 * the Akoscb user. When that request succeeds, it saves the user locally, broadcasts an intent so
 * the card list can refresh, and calls selectPaiementCbInApp on the current CommandFragment
 * instance. showToast only decides whether snackbars appear on Variables.BASE_ACTIVITY; the user
 * refresh runs either way.
 */
package fr.calnofen.allexi.main

import android.content.Intent
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.OkHttpResponseListener
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.components.SnackBar
import fr.calnofen.allexi.model.AkoscbUser
import fr.calnofen.allexi.network.AkosCbRequest
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import okhttp3.Response
import org.json.JSONObject

internal class ChangeDefaultCardResponseListener(private val showToast: Boolean) :
    OkHttpResponseListener {

    override fun onResponse(response: Response) {
        // Only 200 counts as success, so any other code, including other 2xx codes, goes to the
        // error branch.
        val code = response.code

        if (code == 200) {
            // On récupère l'utilisateur Akoscb pour mettre ses données en local
            // (through the host activity once the fragment is detached)
            AkosCbRequest.getAkoscbUser(CommandFragment.instance.activity ?: Variables.BASE_ACTIVITY,
                object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        try {
                            // If Gson cannot map the body, or any later step in this block throws,
                            // the exception is only logged, and the broadcast and payment
                            // selection that come after it are skipped.
                            val akoscbUser = Gson().fromJson(response.toString(), AkoscbUser::class.java)

                            AkosCbRequest.saveAkoscbUser(akoscbUser)

                            val updateCardListIntent = Intent()
                            updateCardListIntent.action = "com.welremex.tessa.taxi_toulon.cards"
                            CommandFragment.instance.activity?.sendBroadcast(updateCardListIntent)

                            CommandFragment.instance.selectPaiementCbInApp(true, false)
                        } catch (e: Exception) {
                            Utils.loge("CommandFragment", "Erreur Utilisateur AKOSCB : " + e.message)
                        }
                    }

                    override fun onError(anError: ANError) {
                        Utils.loge("CommandFragment", "ERREUR Utilisateur AKOSCB : Impossible de récupérer les informations de l'utilisateur Akoscb")
                    }
                })

            // The success snackbar appears as soon as the user request has been started, without
            // waiting for its answer.
            if (showToast)
                SnackBar(Variables.BASE_ACTIVITY.findViewById(android.R.id.content))
                    .show("Votre carte par défaut a correctement été modifiée", Snackbar.LENGTH_SHORT)

        } else if (showToast) {
            SnackBar(Variables.BASE_ACTIVITY.findViewById(android.R.id.content))
                .show("Une erreur est survenue lors de la modification de la carte par défaut", Snackbar.LENGTH_SHORT)
        }
    }

    /**
     * A network failure of the card change shows the connectivity message, again only when
     * showToast is set.
     */
    override fun onError(anError: ANError) {
        if (showToast) {
            SnackBar(Variables.BASE_ACTIVITY.findViewById(android.R.id.content))
                .show(Variables.BASE_ACTIVITY.getString(R.string.error_connectivity), Snackbar.LENGTH_SHORT)
        }
    }
}
