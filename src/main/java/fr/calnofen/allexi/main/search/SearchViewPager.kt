package fr.calnofen.allexi.main.search

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.maps.model.LatLng
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.adapter.PlacesAroundAdapter
import fr.calnofen.allexi.components.MorePrecisionDialog
import fr.calnofen.allexi.main.CommandFragment
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.utils.CoroutinesAsyncTask
import fr.calnofen.allexi.utils.PlaceUtils
import fr.calnofen.allexi.utils.PlacesService
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables

/**
 * The address search's results, in the pager (R.id.container) of the fragment's view: one page
 * listing the places that match the typed text. The search is Google's nearby search with the text
 * as keyword, around the device's last position (or the departure marker), run off the main
 * thread; the excluded places of the settings are left out. A tapped place becomes the departure
 * or the destination (CommandFragment.IS_SEARCHING_FROM) and the search closes.
 */
class SearchViewPager(private val fragment: CommandFragment, view: View) {

    companion object {
        private const val TAG = "SearchViewPager"
        /** The widest radius the nearby search takes, in metres. */
        private const val SEARCH_RADIUS = 50000
    }

    private val morePrecision = object : MorePrecisionDialog.MorePrecisionInterface {
        override fun onFinish(place: PlaceModel?, listPoi: String?) {
            // A null place or a detached fragment does nothing.
            if (place == null || !fragment.isAdded) return
            fragment.setSearchBarFromPlaceModel(place, CommandFragment.IS_SEARCHING_FROM)
            fragment.setSearchAddress(false, true)
        }
    }

    private val results = PlacesAroundAdapter(view.context, morePrecision, R.layout.row_places_around)

    /** The text of the newest search: answers to older ones are dropped. */
    private var lastKeyword: String? = null

    init {
        // Without the container there is no page, though results are still collected.
        view.findViewById<ViewPager2>(R.id.container)?.adapter = PageAdapter(results)
    }

    fun searchText(text: String) {
        val keyword = text.trim()
        // Set before the empty check, so an empty text also drops answers to searches still
        // running.
        lastKeyword = keyword
        if (keyword.isEmpty()) {
            results.clearData()
            return
        }
        val location = Variables.LOCATION
        // The device's last position comes first, and the departure marker is used only without
        // it.
        val centre = if (location != null) LatLng(location.latitude, location.longitude) else CommandFragment.mStartMarker?.position
        if (centre == null) {
            Utils.loge(TAG, "Aucune position autour de laquelle chercher \"$keyword\"")
            // With no centre, no search runs and the previous results stay listed.
            return
        }
        SearchTask(this, keyword).execute(centre)
    }

    private fun showResults(keyword: String, places: ArrayList<PlaceModel>?) {
        // A slower answer to an older text cannot overwrite the newer list. Two searches for the
        // same text both pass this check.
        if (keyword != lastKeyword) return
        results.clearData()
        results.addItems(PlaceUtils.filterPlaces(places))
    }

    private class SearchTask(private val pager: SearchViewPager, private val keyword: String) :
        CoroutinesAsyncTask<LatLng, Void, ArrayList<PlaceModel>?>(TAG) {

        override fun doInBackground(vararg params: LatLng?): ArrayList<PlaceModel>? {
            // A null centre gives a null result, which showResults takes like a failed search.
            val centre = params[0] ?: return null
            return PlacesService.nearbySearch(centre.latitude, centre.longitude, SEARCH_RADIUS, null, keyword)
        }

        override fun onPostExecute(result: ArrayList<PlaceModel>?) {
            pager.showResults(keyword, result)
        }
    }

    /** The pager's single page: the list of results. */
    private class PageAdapter(private val results: PlacesAroundAdapter) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val list = RecyclerView(parent.context)
            // ViewPager2 wants its pages to fill it.
            list.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            list.layoutManager = LinearLayoutManager(parent.context)
            // The page lists the pager's results adapter itself, so changes to results show
            // without rebinding the page.
            list.adapter = results
            return object : RecyclerView.ViewHolder(list) {}
        }

        /**
         * Nothing to bind: the page's content comes from results.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}

        /**
         * Always one page.
         */
        override fun getItemCount(): Int = 1
    }
}
