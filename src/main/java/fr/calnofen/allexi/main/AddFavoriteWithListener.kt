package fr.calnofen.allexi.main

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.database.SqlDatabase
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.utils.Utils
import org.json.JSONObject

/**
 * The answer to CommandFragment.addFavoriteWith: the booking server gives the new favourite its
 * id ("id"), and the place is then stored with it among the favourites of the database.
 */
class AddFavoriteWithListener(
    private val place: PlaceModel,
    private val fragment: CommandFragment
) : JSONObjectRequestListener {

    override fun onResponse(response: JSONObject) {
        if (response.has("id")) place.id = response.optInt("id")
        val context = fragment.context ?: MainApplication.getInstance()
        val database = fragment.mDatabase ?: context?.let { SqlDatabase.getInstance(it) }
        if (database == null) {
            Utils.loge(TAG, "Favori ${place.placeId} non enregistré : pas de base de données")
            return
        }
        database.addPlace(place)
        Utils.logi(TAG, "Favori ajouté : ${place.placeId} (id ${place.id})")
    }

    override fun onError(anError: ANError) {
        Utils.loge(TAG, "ERREUR AJOUT FAVORI : ${anError.errorCode} ${anError.errorBody}")
        if (fragment.isAdded) fragment.showErrorToast(fragment.getString(R.string.favorite_add_error))
    }

    private companion object {
        const val TAG = "AddFavoriteWithListener"
    }
}
