/*
 * Queries the Google Maps web services for nearby places and driving directions. nearbySearch
 * builds the request URL itself, reads the reply on the calling thread, and turns the "results"
 * array into PlaceModel objects, keeping only points of interest. directions builds the same kind
 * of base URL through an AndroidNetworking GET builder. It hands that builder to Network.request
 * and delivers the reply to the caller's listener. Both calls take the base from PLACES_API_BASE
 * and the API key from the app's string resources.
 */
package fr.calnofen.allexi.utils

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.interfaces.OkHttpResponseAndJSONObjectRequestListener
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.main.MainApplication
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.UrlTag
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

//Service de recherche de lieu
object PlacesService {

    private const val TAG = "PlacesService"

    private const val OUT_JSON = "/json"

    /**
     * @return Retourne une clé API utilisée pour l'ensemble des requêets réseaux vers l'API Google Maps
     */
    @JvmStatic
    val googleMapsApiKey: String = MainApplication.getInstance()!!.getString(R.string.google_maps_api_key)

    /*API: the system property "google.api.base" points it at another server (one on this machine)*/
    private val PLACES_API_BASE: String get() = System.getProperty("google.api.base", "https://maps.googleapis.com/maps/api")
    /**
     * Each endpoint URL is the base, then one of these paths, then OUT_JSON, e.g. base +
     * "/place/nearbysearch/json".
     */
    private const val NEARBY_SEARCH = "/place/nearbysearch"
    private const val DIRECTIONS = "/directions"

    /*Méthode de recherche des lieux à proximité*/
    fun nearbySearch(latitude: Double, longitude: Double, radius: Int, type: String?, input: String?): ArrayList<PlaceModel>? {
        // Example: location 48.8,2.3 with radius 500 and French locale gives
        // "...?key=K&location=48.8,2.3&radius=500&language=fr". The type is appended as given, but
        // the keyword is URL-encoded, e.g. "café crème" becomes "caf%C3%A9+cr%C3%A8me".
        var urlPlaceNearby =
                PLACES_API_BASE + NEARBY_SEARCH + OUT_JSON + "?key=" + MainApplication.getInstance()?.getString(R.string.google_maps_api_key) +
                        "&location=" + latitude + "," + longitude + "&radius=" + radius + "&language=" + Locale.getDefault().language
        if (type != null) urlPlaceNearby += "&type=$type"
        if (!input.isNullOrBlank()) urlPlaceNearby += "&keyword=" + URLEncoder.encode(input, "UTF-8")
        Utils.logd(TAG, "URL Places = $urlPlaceNearby")
        val stringBuilder = StringBuilder()
        val url: URL
        var connection: HttpURLConnection? = null
        try {
            url = URL(urlPlaceNearby)
            // This is blocking I/O, so callers must not be on the main thread.
            connection = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
            // Read the whole response into the StringBuilder
            val reader = InputStreamReader(connection.inputStream)
            val buffer = CharArray(1024)
            var read: Int
            // Reads 1024-char chunks until read returns -1 at end of stream.
            while (reader.read(buffer).also { read = it } != -1) {
                stringBuilder.append(buffer, 0, read)
            }
        } catch (e: MalformedURLException) {
            Utils.loge(TAG, "Error processing Places API URL")
            return null
        } catch (e: IOException) {
            Utils.loge(TAG, "Error connecting to Places API")
            return null
        } finally {
            // Runs on the early returns too, so the connection is released whether reading
            // succeeded or not.
            connection?.disconnect()
        }
        var searchJSONResults: ArrayList<PlaceModel>? = null
        try {
            // Results of the search as returned by the API
            val placesSearchResults = JSONObject(stringBuilder.toString())
                    .getJSONArray("results")
            // Create a list to contain the places found
            searchJSONResults = ArrayList<PlaceModel>(placesSearchResults.length())
            Utils.logd(TAG, "Résultat de la recherche = $placesSearchResults")
            for (i in 0 until placesSearchResults.length()) {
                val place = PlaceModel()
                // getString throws JSONException when place_id, name or vicinity is missing. That
                // stops the whole loop and jumps to the catch below.
                place.placeId = placesSearchResults.getJSONObject(i).getString("place_id")
                place.name = placesSearchResults.getJSONObject(i).getString("name")
                place.street = placesSearchResults.getJSONObject(i).getString("vicinity")
                val geometry = placesSearchResults.getJSONObject(i).optJSONObject("geometry")
                if (geometry != null) {
                    val location = geometry.optJSONObject("location")
                    if (location != null) {
                        // optDouble yields NaN for a missing coordinate. Without geometry or
                        // location, the coordinates stay as PlaceModel was constructed.
                        place.latitude = location.optDouble("lat")
                        place.longitude = location.optDouble("lng")
                    }
                }
                val types = placesSearchResults.getJSONObject(i).getJSONArray("types")
                for (j in 0 until types.length()) {
                    // Every type is copied into place.types, but one "point_of_interest" entry is
                    // enough to mark it. ["cafe", "point_of_interest"] is kept below, while
                    // ["locality", "political"] is dropped.
                    if (types.getString(j) == "point_of_interest") {
                        place.isPOI = true
                    }
                    place.types.add(types.getString(j))
                }
                if (place.isPOI) {
                    searchJSONResults.add(place)
                }
            }
            return searchJSONResults
        } catch (jse: JSONException) {
            Utils.loge(TAG, "Error processing JSON results : " + jse.message)
        }
        // Only reached after a JSONException. The result is null if parsing failed before the list
        // existed, otherwise the places added before the failure.
        return searchJSONResults
    }

    fun directions(origin: LatLng, destination: LatLng, responseListener: OkHttpResponseAndJSONObjectRequestListener) {
        // Asks for driving directions in the device language, tagged UrlTag.DIRECTIONS. The reply
        // goes to responseListener as the OkHttp response together with its parsed JSON object.
        Network.request(AndroidNetworking.get("$PLACES_API_BASE$DIRECTIONS$OUT_JSON")
                .setTag(UrlTag.DIRECTIONS)
                .addQueryParameter("key", MainApplication.getInstance()?.getString(R.string.google_maps_api_key))
                .addQueryParameter("origin", "${origin.latitude},${origin.longitude}")
                .addQueryParameter("destination", "${destination.latitude},${destination.longitude}")
                .addQueryParameter("mode", "driving")
                .addQueryParameter("language", Locale.getDefault().language)
        ).getAsOkHttpResponseAndJSONObject(responseListener)
    }
}
