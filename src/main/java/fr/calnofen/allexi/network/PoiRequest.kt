package fr.calnofen.allexi.network

import com.androidnetworking.interfaces.JSONArrayRequestListener
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.utils.Variables

/**
 * The booking server's points of interest.
 */
object PoiRequest {

    /**
     * Asks for the points of interest within Variables.POI.RADIUS metres of place. The answer is a
     * JSON array of {name, vicinity, city, lat, lng}.
     */
    fun getPoi(place: PlaceModel, listener: JSONArrayRequestListener) {
        // Sent to the booking server, not the hub, with no Authorization header.
        val request = Network.Builder.get(URL.POI)
            .setTag(UrlTag.POI)
            .addQueryParameter(Variables.POI.PARAM.LATITUDE, place.latitude.toString())
            .addQueryParameter(Variables.POI.PARAM.LONGITUDE, place.longitude.toString())
            .addQueryParameter(Variables.POI.PARAM.RADIUS, Variables.POI.RADIUS.toString())
        Network.request(request).getAsJSONArray(listener)
    }
}
