package fr.calnofen.allexi.utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.maps.android.SphericalUtil
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.network.PoiRequest
import org.json.JSONArray
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * What the booking screen draws on its map besides the taxis: the route and its two ends, and the
 * points of interest around the map's centre. The map's owner sets map once it is ready, and keeps
 * the route's shapes here so that they can be cleared from anywhere.
 */
object MapUtils {

    private const val TAG = "MapUtils"
    private const val EARTH_RADIUS_KM = 6371.0

    /**
     * While this is null, addPOIMarkers does nothing and an answer that arrives draws nothing.
     */
    var map: GoogleMap? = null

    /** The route drawn between departure and destination, and the shapes at its two ends. */
    var direction: Polyline? = null
    var source: Polyline? = null
    var dest: Polyline? = null

    /**
     * Holds only the markers addPOIMarkers placed, so removeMarkers never touches the route or the
     * taxis.
     */
    private val poiMarkers = ArrayList<Marker>()

    fun clearDirection() {
        direction?.remove()
        direction = null
    }

    fun clearSource() {
        source?.remove()
        source = null
    }

    fun clearDest() {
        dest?.remove()
        dest = null
    }

    /** The night style of the map when the app shows its dark theme, none (Google's own) otherwise. */
    fun getMapStyle(resources: Resources, context: Context): MapStyleOptions? {
        // Infix `and` binds tighter than `==`, so this reads (uiMode and MASK) ==
        // UI_MODE_NIGHT_YES.
        val night = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        return if (night) MapStyleOptions.loadRawResourceStyle(context, R.raw.map_style_night) else null
    }

    /** Takes the points of interest's markers off the map. */
    fun removeMarkers() {
        for (marker in poiMarkers) marker.remove()
        poiMarkers.clear()
    }

    /**
     * Asks the booking server for the points of interest around the map's centre and puts one
     * marker, titled with its name, on each (in place of the previous ones). Nothing is done
     * before the map is ready.
     */
    fun addPOIMarkers() {
        val target = map?.cameraPosition?.target ?: return
        val centre = PlaceModel()
        centre.latitude = target.latitude
        centre.longitude = target.longitude
        PoiRequest.getPoi(centre, object : JSONArrayRequestListener {
            override fun onResponse(response: JSONArray) {
                // Read again when the answer comes, since the map may be null by then; the old
                // markers then stay.
                val googleMap = map ?: return
                // The old markers go only once an answer arrives, so a failed request leaves them
                // on the map.
                removeMarkers()
                for (i in 0 until response.length()) {
                    val poi = response.optJSONObject(i) ?: continue
                    // getDouble throws on a missing key, so a point lacking either coordinate is
                    // skipped.
                    if (!poi.has(Variables.POI.PARAM.LAT) || !poi.has(Variables.POI.PARAM.LNG)) continue
                    val options = MarkerOptions()
                        .position(LatLng(poi.getDouble(Variables.POI.PARAM.LAT), poi.getDouble(Variables.POI.PARAM.LNG)))
                        .title(poi.optString(Variables.POI.PARAM.NAME))
                        .snippet(poi.optString(Variables.POI.PARAM.VICINITY))
                    // addMarker may give null; only markers actually placed are kept for removal.
                    googleMap.addMarker(options)?.let { poiMarkers.add(it) }
                }
            }

            override fun onError(anError: ANError) {
                Utils.loge(TAG, "ERREUR points d'intérêt : " + anError.errorCode)
            }
        })
    }

    /** A heading for a marker with no known direction, in degrees [0, 360[. */
    fun getRandomBearing(): Float = Random.nextFloat() * 360f

    /** The great-circle distance between two points, in kilometres (haversine). */
    fun getDistanceFromLatLonInKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        // One degree of latitude gives 6371 × π / 180 ≈ 111.2 km.
        return EARTH_RADIUS_KM * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    /** Speed in km/h of distanceKm covered in hours (infinite or NaN for no time). */
    fun getSpeed(distanceKm: Double, hours: Double): Double = distanceKm / hours

    /** The heading from begin to end in degrees, clockwise from north; NaN when they are the same point. */
    fun getBearing(begin: LatLng, end: LatLng): Float =
        if (begin == end) Float.NaN else SphericalUtil.computeHeading(begin, end).toFloat()
}
