/*
 * Shows the current place and a list of nearby points of interest the user can pick instead. When
 * the view is created, RequestPoi runs a nearby search around the place's coordinates in the
 * background and hands the results to updatePlaces. It then calls getPoi, whose web service
 * results pass through updatePlaces too, so both batches end up together in one adapter, each
 * place with its distance from the current place. Tapping a row resolves that place's address,
 * reports it through morePrecision and dismisses. Any other dismissal makes onDismiss report null
 * instead.
 */
package fr.calnofen.allexi.main.dialog

import android.content.DialogInterface
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.adapter.PlacesAroundAdapter
import fr.calnofen.allexi.components.MorePrecisionDialog
import fr.calnofen.allexi.main.ListenerAddFromPos
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.network.PoiRequest
import fr.calnofen.allexi.utils.CoroutinesAsyncTask
import fr.calnofen.allexi.utils.PlaceUtils
import fr.calnofen.allexi.utils.PlacesService
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import org.json.JSONArray

class PoiDialog(private val currentPlace: PlaceModel, private val morePrecision: MorePrecisionDialog.MorePrecisionInterface) : DialogFragment() {

    companion object {
        private const val TAG = "PoiDialog"
    }

    private var mProgress: ProgressBar? = null
    private var mDescSelectPoi: TextView? = null
    private var mAdapter: PlacesAroundAdapter? = null
    /**
     * Set before dismiss() in listenerAddFromPos so that onDismiss sees it and skips its null
     * report, which would otherwise follow the real choice.
     */
    private var hasSelectedChoice = false

    /**
     * Used by the system to recreate the dialog (rotation, restored process): it closes, its place
     * and listener are gone.
     */
    constructor() : this(PlaceModel(), MorePrecisionDialog.MorePrecisionInterface { _, _ -> })

    /**
     * Receives the result of the address lookup started from a tapped row, and passes that place
     * to the caller with a null list.
     */
    private val listenerAddFromPos = object : ListenerAddFromPos {
        override fun onFinish(place: PlaceModel?) {
            morePrecision.onFinish(place, null)
            hasSelectedChoice = true
            this@PoiDialog.dismiss()
        }
    }

    /**
     * Holds a nullable reference to the dialog and calls it back on completion with the
     * nearby-search results.
     */
    class RequestPoi(private var poiDialog: PoiDialog?) : CoroutinesAsyncTask<Location, Void, ArrayList<PlaceModel>?>(TAG) {

        override fun doInBackground(vararg params: Location?): ArrayList<PlaceModel>? {
            // Only the first Location is read. A null one yields a null result, and onPostExecute
            // still goes on to getPoi.
            val location = params[0]
            if (location != null) {
                return PlacesService.nearbySearch(location.latitude, location.longitude, Variables.POI.RADIUS, null, null)
            }
            return null
        }

        override fun onPostExecute(result: ArrayList<PlaceModel>?) {
            this.poiDialog?.updatePlaces(result)
            // Then complete the list with the POI from the web service
            this.poiDialog?.getPoi()
        }
    }

    override fun onCreateView(inflater:LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        // With saved state, the no-arg constructor left an empty place and a no-op listener.
        // Returning null means no view is built and no request starts.
        if (savedInstanceState != null) {
            dismiss()
            return null
        }
        return inflater.inflate(R.layout.dialog_poi, container)
    }

    // DialogFragment.dismiss() clears the dialog's own dismiss listener: the report goes here.
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // A place that was chosen has already been reported, so null is sent only when none was.
        if (!hasSelectedChoice)
            morePrecision.onFinish(null, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Back and outside taps are ignored. The dialog closes only through the current-place row
        // or a chosen place.
        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(false)

        mProgress = view.findViewById<ProgressBar>(R.id.progress)
        mDescSelectPoi = view.findViewById<TextView>(R.id.desc_select_poi)
        val rowPlace = view.findViewById<View>(R.id.current_place)
        val desc = rowPlace.findViewById<TextView>(R.id.desc)
        val descMore = rowPlace.findViewById<TextView>(R.id.desc_more)
        val distance = rowPlace.findViewById<TextView>(R.id.distance)

        distance.visibility = View.GONE
        desc.text = PlaceUtils.getPlaceDesc(currentPlace)
        descMore.text = PlaceUtils.getPlaceDescMore(currentPlace)

        // Keeping the current place: the dismiss listener reports no choice
        rowPlace.setOnClickListener {
            dismiss()
        }

        val rvPlace = view.findViewById<RecyclerView>(R.id.places)
        val mLayoutManager = LinearLayoutManager(context)
        mLayoutManager.orientation = LinearLayoutManager.VERTICAL
        rvPlace.layoutManager = mLayoutManager

        // Shadows the constructor's morePrecision. Adapter taps land here, and a null place does
        // nothing. A non-null one goes to the address lookup, whose callback reports to the outer
        // listener.
        val morePrecision = object : MorePrecisionDialog.MorePrecisionInterface {
            override fun onFinish(place: PlaceModel?, listPoi: String?) {
                if (place != null) {
                    Utils.getAddressFromPlace(context, place, listenerAddFromPos)
                }
            }
        }

        mAdapter = PlacesAroundAdapter(requireContext(), morePrecision, R.layout.row_places_around)
        rvPlace.adapter = mAdapter

        val location = Location("")
        location.longitude = currentPlace.longitude
        location.latitude = currentPlace.latitude

        RequestPoi(this).execute(location)
        mAdapter?.clearData()
    }

    /**
     * Called once for each batch, nearby search then web service. Items accumulate in the adapter,
     * and sort() reorders the whole list each time.
     */
    fun updatePlaces(places: ArrayList<PlaceModel>?) {
        if (places != null && places.size > 0) {
            mDescSelectPoi?.visibility = View.VISIBLE

            for (place in places) {
                // If distanceBetween throws, the entry keeps 0 as its distance. Otherwise index 0
                // holds metres, so a place 1.2 km away gets 1200.0.
                val distanceList = FloatArray(2)
                try {
                    Location.distanceBetween(currentPlace.latitude!!, currentPlace.longitude!!, place.latitude!!, place.longitude!!, distanceList)
                } catch (e: IllegalArgumentException) {
                    Utils.loge(TAG, "Impossible de calculer la distance entre les 2 coordonnées")
                }
                place.distance = distanceList[0].toDouble()
            }

            mAdapter?.addItems(places)
            mAdapter?.sort()
        }
        // Uses the adapter's total, not this batch. For example, 3 nearby results followed by an
        // empty web batch leave itemCount at 3, so the header stays visible.
        mDescSelectPoi?.visibility = if (mAdapter?.itemCount == 0) View.GONE else View.VISIBLE
    }

    private fun getPoi() {
        PoiRequest.getPoi(currentPlace, object : JSONArrayRequestListener {
            override fun onResponse(response: JSONArray?) {
                // The spinner is hidden on success, null and error alike, since the web service
                // answer is the last step.
                mProgress?.visibility = View.GONE
                val listPoi = ArrayList<PlaceModel>()
                if (response == null) {
                    Utils.loge(TAG, "Aucun POI à proximité")
                    // Returns without calling updatePlaces, so the list keeps whatever the nearby
                    // search added.
                    return
                }
                for (i in 0 until response.length()) {
                    val infoCurrent = response.getJSONObject(i)
                    val poi = PlaceModel()
                    // Missing text fields fall back to empty. An entry whose lat or lng is absent or
                    // not numeric is skipped.
                    poi.name = infoCurrent.optString("name")
                    poi.street = infoCurrent.optString("vicinity")
                    poi.city = infoCurrent.optString("city")
                    poi.longitude = infoCurrent.optDouble("lng").takeUnless { it.isNaN() } ?: continue
                    poi.latitude = infoCurrent.optDouble("lat").takeUnless { it.isNaN() } ?: continue
                    // Marks entries that come from the web service. Places from the nearby search
                    // are not flagged here.
                    poi.isPOI = true
                    Utils.logw(TAG, "Poi : $poi")
                    listPoi.add(poi)
                }
                updatePlaces(listPoi)
            }

            override fun onError(anError: ANError) {
                mProgress?.visibility = View.GONE
                // Nothing is added, and the nearby-search results stay as they are.
                Utils.loge(TAG, "Impossible de récupérer les POI à proximité")
            }
        })
    }
}
