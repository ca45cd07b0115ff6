/*
 * Reacts to the answer of a trip cancellation request by switching on the statusCode field of the
 * JSON body, not on the HTTP status. Only 200 calls fragment.cancelTrip, after a confirmation
 * toast. Every other code shows an error toast, and 401 also logs the user out through
 * Variables.BASE_ACTIVITY.
 */
package fr.calnofen.allexi.main

import android.widget.Toast
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import org.json.JSONException
import org.json.JSONObject

internal class CancelTripResponseListener(private val fragment: CommandFragment) : JSONObjectRequestListener {

    override fun onResponse(response: JSONObject) {
        try {
            // getInt throws JSONException when statusCode is missing or not a number, and the
            // catch below then shows the connectivity message.
            when (response.getInt("statusCode")) {
                200 -> {
                    Utils.logi("CommandFragment", "La course a été annulée")
                    Toast.makeText(fragment.activity, fragment.getString(R.string.trip_successfuly_deleted), Toast.LENGTH_SHORT).show()
                    fragment.cancelTrip()
                }
                403 -> {
                    Utils.loge("CommandFragment", "ERREUR : " + response.getString("statusMessage"))
                    fragment.showErrorToast(fragment.getString(R.string.error_cancel_trip_right))
                }
                401 -> {
                    Utils.loge("CommandFragment", "ERREUR : " + response.getString("statusMessage"))
                    fragment.showErrorToast(fragment.getString(R.string.error_cancel_trip_auth))

                    Variables.BASE_ACTIVITY.logout()
                }
                400 -> {
                    Utils.loge("CommandFragment", "ERREUR : " + response.getString("statusMessage"))
                    fragment.showErrorToast(fragment.getString(R.string.error_cancel_trip))
                }
                else -> {
                    // Codes other than 200, 400, 401 and 403 get the same message as 400. A
                    // missing statusMessage in any error branch also ends in the catch.
                    Utils.loge("CommandFragment", "ERREUR : " + response.getString("statusMessage"))
                    fragment.showErrorToast(fragment.getString(R.string.error_cancel_trip))
                }
            }
        } catch (e: JSONException) {
            Utils.loge("CommandFragment", "Erreur : " + e.message)
            fragment.showErrorToast(fragment.getString(R.string.error_connectivity))
        }

    }

    /**
     * Transport failures get the same connectivity message as bodies that cannot be read.
     */
    override fun onError(anError: ANError) {
        fragment.showErrorToast(fragment.getString(R.string.error_connectivity))
    }
}
