package fr.calnofen.allexi.main

import fr.calnofen.allexi.model.PlaceModel

/**
 * Receives a place once its address is known (see Utils.getAddressFromPlace).
 */
fun interface ListenerAddFromPos {
    fun onFinish(place: PlaceModel?)
}
