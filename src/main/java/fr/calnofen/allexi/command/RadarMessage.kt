package fr.calnofen.allexi.command

import fr.calnofen.allexi.model.PlaceModel

/**
 * A radar request: inCommand is true while a trip is being ordered or followed, placeModel the place
 * the request was made for (null: the map's centre).
 */
class RadarMessage {
    /**
     * The defaults mean no trip under way and the map's centre.
     */
    var inCommand: Boolean = false
    var placeModel: PlaceModel? = null
}
