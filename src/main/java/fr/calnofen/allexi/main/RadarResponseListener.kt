/*
 * Interprets the radar answer, where the HTTP status gives coverage: 200 means covered and 206
 * means not covered. Outside a trip, a 200 enables the command panel only when lastCoverageState
 * was false, while a 206 disables it every time. In both cases the taxi markers are redrawn from
 * the body, or cleared when the body is null. During a trip (inCommand), a 200 is ignored and a
 * 206 only calls clearTaxiAndResetPanel.
 */
package fr.calnofen.allexi.main

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseAndJSONArrayRequestListener
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.utils.Utils
import okhttp3.Response
import org.json.JSONArray

internal class RadarResponseListener(private val inCommand: Boolean,
                                     private val fragment: CommandFragment) : OkHttpResponseAndJSONArrayRequestListener {

    override fun onResponse(okHttpResponse: Response, response: JSONArray?) {
        var logMessage: String

        // Codes other than 200 and 206 do nothing.
        when (okHttpResponse.code) {
            200 -> {
                if (inCommand)  // Ne continue que lorsque cette requête n'est pas exécutée en course
                    return

                // For example, after a 206 sets lastCoverageState to false, the next 200 enables
                // the panel once, and later 200s skip this block.
                if (!fragment.lastCoverageState) {
                    fragment.lastCoverageState = true
                    fragment.enableCommandPanel()
                }

                try {
                    // A null array means the zone is covered but no taxi was returned, so existing
                    // markers are removed.
                    if (response == null) {
                        logMessage = fragment.getString(R.string.covered_no_taxi)
                        Utils.logw("CommandFragment", logMessage)

                        fragment.clearTaxisRadar()
                    } else {
                        logMessage = fragment.getString(R.string.area_covered)
                        Utils.logw("CommandFragment", logMessage)

                        fragment.putRadarMarkers(response)
                    }
                } catch (e: Exception) {
                    Utils.loge("CommandFragment", "Erreur RADAR code 200 : " + e.message)
                }

            }
            206 -> {
                if (inCommand) {
                    // During a trip a 206 only calls clearTaxiAndResetPanel. Coverage state and
                    // markers stay untouched.
                    fragment.clearTaxiAndResetPanel()

                } else {
                    fragment.lastCoverageState = false
                    fragment.disableCommandPanel()

                    try {
                        if (response == null) {
                            logMessage = fragment.getString(R.string.error_no_coverage_no_taxi)
                            Utils.logw("CommandFragment", logMessage)

                            fragment.clearTaxisRadar()
                        } else {
                            logMessage = fragment.getString(R.string.error_no_coverage)
                            Utils.logw("CommandFragment", logMessage)
                            Utils.logi("CommandFragment", "RADAR : $response")

                            fragment.putRadarMarkers(response)
                        }
                    } catch (e: Exception) {
                        Utils.loge("CommandFragment", "Erreur RADAR code 206 : " + e.message)
                    }

                }
            }
        }
    }

    override fun onError(anError: ANError) {
        Utils.loge("CommandFragment", "ERREUR RADAR : Impossible de récupérer les taxis")
    }
}
