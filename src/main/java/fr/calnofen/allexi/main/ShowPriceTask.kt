package fr.calnofen.allexi.main

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.OkHttpResponseAndJSONObjectRequestListener
import com.google.android.gms.maps.model.Dot
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import com.google.gson.Gson
import com.google.maps.android.PolyUtil
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.model.EstimatePriceRequest
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.utils.MapUtils
import fr.calnofen.allexi.utils.PlacesService
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import okhttp3.Response
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

/**
 * The price estimate of the trip on CommandFragment's panel, run on a thread of its own
 * (CommandFragment.showPrice). When the operator shows prices (settings.estimatePrice) it asks the
 * booking server (URL.ESTIMATE_PRICE, the request as JSON) and shows the answer: "price" in euros
 * in R.id.price, and "priceId", the quote the booking then names, in the fragment's priceId. No
 * price in the answer, or a failure, hides the price. With updateDirection the route between the
 * two places is drawn on MapUtils.map (Google directions).
 *
 * Only the answer to the latest task is shown, and only while the panel is on phase 1 or 2 and
 * the booking time is still time (an immediate trip, mDateTime 0, or the scheduled one asked for).
 */
class ShowPriceTask(
    private val request: EstimatePriceRequest,
    private val fragment: CommandFragment,
    private val updateDirection: Boolean,
    private val time: Long,
    private val updateTime: Boolean
) : () -> Unit {

    /**
     * The number is taken when the task is built, not when it runs. The newest task built wins
     * even if an older one runs later.
     */
    private val generation = LATEST.incrementAndGet()

    override fun invoke() {
        Utils.logd(TAG, "estimate price - time = $time - updateDirection = $updateDirection - updateTime = $updateTime")
        // The price and the route are asked for separately. Either can show without the other.
        if (Variables.SPE.settings?.estimatePrice == true) requestPrice()
        if (updateDirection) requestDirection()
    }

    private fun isCurrent(): Boolean =
        generation == LATEST.get() &&
            (CommandFragment.PANEL_CURRENT_PHASE == CommandFragment.PANEL_PHASE_COMMANDE ||
                CommandFragment.PANEL_CURRENT_PHASE == CommandFragment.PANEL_PHASE_RESA) &&
            (CommandFragment.mDateTime == 0L || CommandFragment.mDateTime == time)

    private fun requestPrice() {
        val builder = Network.Builder.post(URL.ESTIMATE_PRICE)
            .setTag(UrlTag.ESTIMATE_PRICE)
            .setContentType("application/json")
            .addHeaders("Authorization", "Basic " + Network.authStr)
            .addJSONObjectBody(JSONObject(Gson().toJson(request)))
        Network.request(builder).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                // The answer comes back after the user may have moved on, changed places or
                // changed time. A stale answer must not touch the panel.
                if (!isCurrent()) return
                // optDouble gives NaN when "price" is missing or is not a number.
                val price = response.optDouble("price")
                if (price.isNaN()) {
                    Utils.loge(TAG, "Estimation sans prix : $response")
                    showNoPrice()
                } else {
                    // optString would turn a JSON null into the text "null". isNull catches both a
                    // missing key and a null value.
                    showPrice(price, if (response.isNull("priceId")) null else response.optString("priceId"))
                }
            }

            override fun onError(anError: ANError) {
                Utils.loge(TAG, "ERREUR ESTIMATION : ${anError.errorCode} ${anError.errorBody}")
                // The error is always logged, but it hides the price only for the latest task.
                if (isCurrent()) showNoPrice()
            }
        })
    }

    private fun showPrice(price: Double, priceId: String?) {
        // The fragment's view is gone once the view is destroyed, and then there is nothing to
        // update.
        val view = fragment.view ?: return
        view.findViewById<ProgressBar>(R.id.price_loader)?.visibility = View.GONE
        fragment.priceId = priceId
        view.findViewById<TextView>(R.id.price)?.text = formatPrice(price)
        view.findViewById<View>(R.id.price_container)?.visibility = View.VISIBLE
        // Showing the price container changes the panel's height.
        fragment.refreshPanelHeight()
    }

    private fun showNoPrice() {
        val view = fragment.view ?: return
        view.findViewById<ProgressBar>(R.id.price_loader)?.visibility = View.GONE
        fragment.priceId = null
        fragment.hidePrice()
    }

    private fun requestDirection() {
        val origin = LatLng(request.departureLatitude, request.departureLongitude)
        val destination = LatLng(request.destinationLatitude, request.destinationLongitude)
        PlacesService.directions(origin, destination, object : OkHttpResponseAndJSONObjectRequestListener {
            override fun onResponse(okHttpResponse: Response, response: JSONObject?) {
                if (!isCurrent()) return
                // Only the first route is drawn. A missing key at any level gives null through the
                // opt calls.
                val points = response?.optJSONArray("routes")?.optJSONObject(0)
                    ?.optJSONObject("overview_polyline")?.optString("points")
                if (points.isNullOrEmpty()) {
                    Utils.logw(TAG, "Pas d'itinéraire : ${response?.optString("status")}")
                    // With no route, whatever was drawn before stays on the map.
                    return
                }
                drawDirection(origin, PolyUtil.decode(points), destination)
            }

            override fun onError(anError: ANError) {
                Utils.loge(TAG, "ERREUR ITINERAIRE : ${anError.errorCode} ${anError.errorBody}")
            }
        })
    }

    /** The route, and dotted lines from the start place to its first point and from its last point to the destination. */
    private fun drawDirection(origin: LatLng, path: List<LatLng>, destination: LatLng) {
        val map = MapUtils.map ?: return
        val context = fragment.context ?: return
        // first() and last() below throw on an empty list.
        if (path.isEmpty()) return
        val color = ContextCompat.getColor(context, R.color.colorPrimary)
        // The old lines are removed before the new ones are added, so only one route is ever on
        // the map.
        MapUtils.clearDirection()
        MapUtils.clearSource()
        MapUtils.clearDest()
        MapUtils.direction = map.addPolyline(PolylineOptions().addAll(path).width(ROUTE_WIDTH).color(color))
        // A dot, then a gap as wide as the line.
        val dotted = listOf(Dot(), Gap(ROUTE_WIDTH))
        MapUtils.source = map.addPolyline(PolylineOptions().add(origin, path.first()).width(ROUTE_WIDTH).color(color).pattern(dotted))
        MapUtils.dest = map.addPolyline(PolylineOptions().add(path.last(), destination).width(ROUTE_WIDTH).color(color).pattern(dotted))
    }

    companion object {
        private const val TAG = "ShowPriceTask"
        private const val ROUTE_WIDTH = 10f

        /** The number of the latest task: an answer to an older one is dropped. */
        private val LATEST = AtomicLong()

        /** A price as the panel shows it: "23,50 €". */
        fun formatPrice(price: Double): String = String.format(Locale.FRANCE, "%.2f €", price)
    }
}
