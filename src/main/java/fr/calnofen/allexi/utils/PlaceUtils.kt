/*
 * Builds display strings for PlaceModel values and filters search results against an exclusion
 * list. getPlaceDesc, getPlaceDescMore and getFormatedAddress each build a String by appending
 * whichever address fields are present, each with its own separators and blank rules. filterPlaces
 * rereads the exclusion list from settings on each call. toBounds turns a center point and a
 * radius into a square map region.
 */
package fr.calnofen.allexi.utils

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.SphericalUtil
import fr.calnofen.allexi.model.PlaceModel

object PlaceUtils {

    private const val TAG = "PlaceUtils"//Tag

    /**
     * @param place Lieu à convertir
     * @return la chaine de caractères qui décrit le lieu suivant son type
     */
    fun getPlaceDesc(place: PlaceModel?): String {
        // A POI is described by its name alone. Otherwise a leading space precedes each part, e.g.
        // number "12" and street "Rue X" give " 12 Rue X". A null place gives "".
        return if (place != null && place.isPOI) {
            place.name.toString()
        } else {
            var address = ""
            // Fields holding the literal text "null" are treated as absent here and in
            // getPlaceDescMore.
            if (place?.number != null && "null" != place.number) {
                address += " " + place.number
            }
            if (place?.street != null && "null" != place.street) {
                address += " " + place.street
            }
            address
        }
    }

    fun getPlaceDescMore(place: PlaceModel?): String {
        var address = ""
        // The name is only prefixed for non-POI places, e.g. "Maison 12 Rue X, 75001 Paris".
        if (place?.name != null && !place.isPOI) {
            address += place.name
        }
        if (place?.number != null && "null" != place.number) {
            address += " " + place.number
        }
        if (place?.street != null && "null" != place.street) {
            address += " " + place.street
        }
        if (place?.zipCode != null && "null" != place.zipCode) {
            address += ", " + place.zipCode
        }
        if (place?.city != null && "null" != place.city) {
            address += " " + place.city
        }
        return address
    }

    /**
     * Sanitize the Geocode address
     *
     * @param place to get the address from
     * @return the address in a OSM-like format
     */
    fun getFormatedAddress(place: PlaceModel?): String? {
        if (place == null) return null
        var address = ""
        // A non-null but empty name appends nothing, yet still counts as present for no separator,
        // since the blank checks below skip it.
        if (place.name != null) {
            address += place.name
        }
        val name = place.name
        val street = place.street
        // "Unnamed Road" is treated like a blank street. For example, name "Gare", number "3",
        // street "Rue X", zip "75001" and city "Paris" give "Gare - 3 Rue X, 75001 Paris".
        if (street != null && !street.isBlank() && street != "Unnamed Road") {
            if (name != null && !name.isBlank()) {
                address += " - "
            }
            if (place.number != null && !place.number.isNullOrBlank()) {
                address += place.number + " "
            }
            address += place.street
        }
        val zipCode = place.zipCode
        val city = place.city
        val nameIsBlank = name == null || name.isBlank()
        val streetIsBlank = street == null || street.isBlank() || street == "Unnamed Road"
        val zipCodeIsBlank = zipCode == null || zipCode.isBlank()
        val cityIsBlank = city == null || city.isBlank()
        // The comma is only written when there is something on both sides: with no name or street,
        // zip "75001" and city "Paris" give just "75001 Paris".
        if (!((nameIsBlank && streetIsBlank) || (zipCodeIsBlank && cityIsBlank))) address += ", "
        if (!zipCodeIsBlank) address += place.zipCode
        if (!zipCodeIsBlank && !cityIsBlank) address += " "
        if (!cityIsBlank) address += place.city
        return address
    }

    private val placesExcl: List<String>
        get() {
            // The setting is a ';'-separated list of place ids, e.g. "a;b" gives ["a", "b"]; a
            // null setting means nothing is excluded.
            val placesExclStr = Variables.SPE.settings.places_excl
            return if (placesExclStr != null) placesExclStr.split(';') else emptyList()
        }

    /**
     * Never returns null: null or empty input yields a new empty list, and excluded places are
     * dropped and logged.
     */
    fun filterPlaces(places: ArrayList<PlaceModel>?): ArrayList<PlaceModel> {
        val filteredResults = ArrayList<PlaceModel>()
        val placesExcl = placesExcl
        if (places == null || places.isEmpty()) return filteredResults
        for (place in places) {
            if (!placesExcl.contains(place.placeId)) {
                filteredResults.add(place)
            } else {
                Utils.loge(TAG, "Place exclue : $place")
            }
        }
        return filteredResults
    }

    /**
     * Renvoie un rectangle de niveau zoom régional centré sur une position donnée
     *
     * @param center Position centrale
     * @param radius Rayon en mètres
     * @return Les limites de la zone demandée
     */
    fun toBounds(center: LatLng?, radius: Double): LatLngBounds {
        // The corners lie on the diagonals, so they sit radius·√2 from the center: radius 1000
        // puts each corner about 1414 m away, at 225° (south-west) and 45° (north-east), giving a
        // box about 2 km wide. center must be non-null, because !! throws otherwise.
        val distanceFromCenterToCorner = radius * Math.sqrt(2.0)
        val southwestCorner = SphericalUtil.computeOffset(center!!, distanceFromCenterToCorner, 225.0)
        val northeastCorner = SphericalUtil.computeOffset(center, distanceFromCenterToCorner, 45.0)
        return LatLngBounds(southwestCorner, northeastCorner)
    }
}
