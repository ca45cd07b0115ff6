package fr.calnofen.allexi.main

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.welremex.tessa.demo.R
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import fr.calnofen.allexi.components.SearchPoi
import fr.calnofen.allexi.components.Searchbar
import fr.calnofen.allexi.components.SnackBar
import fr.calnofen.allexi.components.Toolbar
import fr.calnofen.allexi.model.EstimatePriceRequest
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Utils.getAddressFromPlace
import fr.calnofen.allexi.utils.Utils.logd
import fr.calnofen.allexi.utils.Utils.loge
import fr.calnofen.allexi.utils.Utils.logi
import fr.calnofen.allexi.utils.Utils.logw
import fr.calnofen.allexi.utils.Utils.sessionToken
import fr.calnofen.allexi.utils.Variables
import java.util.Date
import kotlin.concurrent.thread

class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver, OnMapsSdkInitializedCallback {
    private var placesClient: PlacesClient? = null
    /**
     * Passes false so that resolving the departure address only fills the search bar, without
     * starting a POI search or an availability query.
     */
    private val listenerFrom = ListenerAddFromPos { placeModel: PlaceModel? ->
        setStartPlace(
            placeModel,
            false
        )
    }
    private val listenerTo = ListenerAddFromPos { placeModel: PlaceModel? ->
        setEndPlace(
            placeModel
        )
    }
    private var mLibelle: TextView? = null
    private var mSearchbar: Searchbar? = null
    private var mTaxiFound = false
    private var mToolbar: Toolbar? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private var mMap: GoogleMap? = null
    private fun setStartPlace(placeModel: PlaceModel?, showPoi: Boolean = true) {
        if (mSearchbar != null) mSearchbar!!.setStartPlace(placeModel)
        if (showPoi) {
            // The POI search and availability query run only in panel phases 1 and 2.
            if (PANEL_CURRENT_PHASE == 1 || PANEL_CURRENT_PHASE == 2) {
                SearchPoi(this, placeModel)
                getAvailable(if (placeModel != null) placeModel.latLng else null)
            }
        }
    }

    private fun animateDrawerIconToBackIcon(toBack: Boolean) {
        val valueAnimator: ValueAnimator = if (toBack) {
            ValueAnimator.ofFloat(0f, 1f).also {
                // Up navigation is enabled only when animating toward the back icon; the reverse
                // animation does not disable it.
                if (Variables.BASE_ACTIVITY.supportActionBar != null) Variables.BASE_ACTIVITY.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            }
        } else {
            ValueAnimator.ofFloat(1f, 0f)
        }
        // Each frame passes the animated fraction (0 to 1 over 500 ms) as the drawer slide offset,
        // morphing the icon.
        valueAnimator.addUpdateListener { valueAnimator1: ValueAnimator -> BaseActivity.drawerToggle.onDrawerSlide(BaseActivity.mDrawerLayout, valueAnimator1.animatedValue as Float) }
        valueAnimator.interpolator = DecelerateInterpolator()
        valueAnimator.duration = 500
        valueAnimator.start()
    }

    fun setSearchBarFromPlaceModel(placeModel: PlaceModel, isFrom: Boolean) {
        if (isFrom) getAddressFromPlace(mFragment?.context, placeModel, listenerFrom) else getAddressFromPlace(mFragment?.context, placeModel, listenerTo)
    }

    fun setSearchBarFromPlaceId(placeId: String?, isFrom: Boolean) {
        // A null id returns before the session token is touched.
        if (placeId == null) return
        // Will be doing a FetchPlaceRequest
        val placeFields = listOf(
            Place.Field.ID,
            Place.Field.NAME,
            Place.Field.TYPES,
            Place.Field.LAT_LNG,
            Place.Field.ADDRESS,
        )

        loge("CommandFragment", "placeId = $placeId")
        val request = FetchPlaceRequest.builder(placeId, placeFields)
            .setSessionToken(sessionToken)
            .build()
        // Without a places client nothing is requested and the session token is left as it was.
        if (placesClient != null) placesClient!!.fetchPlace(request)
            ?.addOnSuccessListener { fetchPlaceResponse: FetchPlaceResponse ->
                try {
                    val place = fetchPlaceResponse.place
                    // A missing name throws here; the RuntimeException catch then skips the
                    // address lookup entirely.
                    val name = place.name!!
                    logd("CommandFragment", "Place found: $name")
                    val placeLatLng = place.latLng
                    val placeModel = PlaceModel()
                    // The coordinate and address steps sit inside this check, so a place with no
                    // types never reaches the listener.
                    if (place.types != null) {
                        // A place becomes a POI only if POINT_OF_INTEREST appears among its types;
                        // otherwise name and isPOI keep their defaults.
                        for (j in place.types!!.indices) if (place.types!![j] === Place.Type.POINT_OF_INTEREST) {
                            placeModel.name = place.name
                            placeModel.isPOI = true
                        }
                        if (placeLatLng != null) {
                            placeModel.placeId = place.id
                            placeModel.latitude = placeLatLng.latitude
                            placeModel.longitude = placeLatLng.longitude
                            logd("CommandFragment", "Place after fetch: $placeModel")
                            if (isFrom) getAddressFromPlace(mFragment?.context, placeModel, listenerFrom) else getAddressFromPlace(mFragment?.context, placeModel, listenerTo)
                        }
                    }
                } catch (e: RuntimeException) {
                    loge("CommandFragment", "Une erreur est survenue lors de la récupération de l'adresse : " + e.message)
                } finally {
                    // Runs after every successful response, even when parsing below throws, so the
                    // places session always ends here and the next fetch starts without this
                    // token.
                    sessionToken = null
                    loge("CommandFragment", "Fin de la session, sessionToken mis à null")
                }
            }
            ?.addOnFailureListener { e: Exception ->
                if (e is ApiException) {
                    val apiException = e
                    val statusCode = apiException.statusCode
                    loge("CommandFragment", "Place not found: " + e.message + " - Status code = " + statusCode)
                    try {
                        // If showing the snackbar throws, the same message falls back to a Toast.
                        SnackBar(requireActivity().findViewById<View>(android.R.id.content)).show(getString(R.string.error_req), 0)
                    } catch (ex: Exception) {
                        Toast.makeText(context, getString(R.string.error_req), Toast.LENGTH_LONG).show()
                    }
                    loge("CommandFragment", "Fin de la session, sessionToken mis à null")
                    sessionToken = null
                }
            }
    }

    private fun setStartMarker(placeModel: PlaceModel?, draggable: Boolean = false) {
        if (placeModel == null) return
        val placeId = placeModel.placeId
        loge("CommandFragment", "setStartMarker | PlaceId = $placeId")
        val start = MarkerOptions()
            .position(placeModel.latLng)
        start.draggable(draggable)
        start.icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_marker_green))
        // Removing the old marker first keeps at most one start marker on the map. If mMap is
        // null, mStartMarker stays null afterwards.
        if (mStartMarker != null) {
            mStartMarker!!.remove()
            mStartMarker = null
        }
        start.title(requireContext().getString(R.string.start))
        if (mMap != null) mStartMarker = mMap!!.addMarker(start)
        // The tag carries the place id that showPrice later sends with the coordinates.
        if (placeId != null && mStartMarker != null) mStartMarker!!.tag = placeId
    }

    private fun setEndMarker(placeModel: PlaceModel?, draggable: Boolean) {
        if (placeModel == null) return
        val placeId = placeModel.placeId
        loge("CommandFragment", "setEndMarker | PlaceId = $placeId")
        val end = MarkerOptions()
            .position(placeModel.latLng)
        end.draggable(draggable)
        end.icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_marker_red))
        if (mEndMarker != null) {
            mEndMarker!!.remove()
            mEndMarker = null
        }
        end.title(requireContext().getString(R.string.dest))
        if (mMap != null) mEndMarker = mMap!!.addMarker(end)
        if (placeId != null && mEndMarker != null) mEndMarker!!.tag = placeId
        // Outside phases 1 and 2 the end marker is still created, but fully transparent, so its
        // position stays available to price estimation.
        if (mEndMarker != null) mEndMarker!!.alpha = if (PANEL_CURRENT_PHASE == 1 || PANEL_CURRENT_PHASE == 2) 1f else 0f
    }

    /***************************  ADD FAVORITE PLACE *  */
    fun addFavoriteWith(model: PlaceModel?) {
        logi("CommandFragment", "add favorite With placeModel : $model")
        if (model == null) return
        // Falls back to the place name when the street is empty, for example on a POI.
        val street = if (model.street == "") model.name else model.street
        val body = Network.Builder.post(URL.FAVORITES)
            .setTag(UrlTag.FAVORITES)
            .setContentType("multipart/form-data")
            .addHeaders("Authorization", "Basic " + Network.authStr)
            .addBodyParameter("placeId", model.placeId)
            .addBodyParameter("name", "" + model.givenName)
            .addBodyParameter("number", "" + model.number)
            .addBodyParameter("street", "" + street)
            .addBodyParameter("city", "" + model.city)
            .addBodyParameter("zipcode", "" + model.zipCode)
            .addBodyParameter("latitude", "" + model.latitude)
            .addBodyParameter("longitude", "" + model.longitude)
        Network.request(body).getAsJSONObject(AddFavoriteWithListener(model, this))
    }

    /********   Affichage d'un tarif estimé   */
    private fun showPrice(updateDirection: Boolean = false, updateTime: Boolean = false) {
        // Callers in phases 1 and 2 must have both markers set, because their positions are
        // dereferenced with !! below.
        if (PANEL_CURRENT_PHASE != 1 && PANEL_CURRENT_PHASE != 2) return
        val priceLoadingPb = requireView().findViewById<ProgressBar>(R.id.price_loader)
        // The loader shows only when price estimation is enabled; the price container stays hidden
        // until ShowPriceTask fills it.
        if (priceLoadingPb != null) priceLoadingPb.visibility = if (Variables.SPE.settings.estimatePrice) View.VISIBLE else View.GONE
        val priceContainerView = requireView().findViewById<LinearLayout>(R.id.price_container)
        if (priceContainerView != null) priceContainerView.visibility = View.GONE
        // A zero mDateTime means "now"; any other value is a chosen time in epoch milliseconds.
        val time = if (mDateTime == 0L) Date().time else mDateTime
        // A marker without a tag sends a null place id, so the estimate relies on coordinates
        // alone.
        val startMarkerPlaceId = if (mStartMarker != null && mStartMarker!!.tag != null) mStartMarker!!.tag.toString() else null
        val endMarkerPlaceId = if (mEndMarker != null && mEndMarker!!.tag != null) mEndMarker!!.tag.toString() else null
        logw("CommandFragment", "estimate price | start PlaceId = $startMarkerPlaceId - end PlaceId = $endMarkerPlaceId - time = $time")
        val body = EstimatePriceRequest(
            mStartMarker!!.position.latitude,
            mStartMarker!!.position.longitude,
            startMarkerPlaceId,
            mEndMarker!!.position.latitude,
            mEndMarker!!.position.longitude,
            endMarkerPlaceId,
            Utils.getTimeISO8601(time)
        )
        // The estimate request runs on a new background thread rather than the main thread.
        thread(block = ShowPriceTask(body, this, updateDirection, time, updateTime))
    }

    fun hidePrice() {
        (requireView().findViewById<View?>(R.id.price_container) as LinearLayout?)?.visibility = View.GONE
        if (PANEL_CURRENT_PHASE == 1 || PANEL_CURRENT_PHASE == 2) refreshPanelHeight()
    }

    private fun hideToolbarTitle() {
        mToolbar!!.title.animate()
            .setStartDelay(150)
            .alpha(0f)
            .y(Utils.convertDpToPixel(-16, Variables.BASE_ACTIVITY))
            .setDuration(300)
            .setInterpolator(BaseActivity.interpolatorOut)
            .withEndAction { onToolbarTitleHidden(this) }
            .start()
        // mTaxiFound decides which label is hidden and slid up, either libelle_found or mLibelle.
        if (mTaxiFound) {
            (requireView().findViewById<View?>(R.id.libelle_found) as TextView?)?.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.libelle_found).animate()
                .y(Utils.convertDpToPixel(-16, Variables.BASE_ACTIVITY))
                .setDuration(300)
                .setInterpolator(BaseActivity.interpolatorOut)
                .start()
        } else {
            mLibelle?.visibility = View.GONE
            mLibelle!!.animate()
                .y(Utils.convertDpToPixel(-16, Variables.BASE_ACTIVITY))
                .setDuration(300)
                .setInterpolator(BaseActivity.interpolatorOut)
                .start()
        }
    }

    companion object {
        /**
         * These are companion fields, so the markers, panel phase and date outlive any single
         * fragment instance and are shared between instances.
         */
        var mFragment: CommandFragment? = null
        var mStartMarker: Marker? = null
        var mEndMarker: Marker? = null
        private var PANEL_CURRENT_PHASE = 0
        private var mDateTime: Long = 0

        private fun collapsePanelOnClick(fragment: CommandFragment, v: View) {
            val slidingUpPanelLayout = fragment.requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
            slidingUpPanelLayout.setPanelState(PanelState.COLLAPSED)
        }

        private fun onScheduleLaterClick(fragment: CommandFragment, v: View) {
            fragment.animateDrawerIconToBackIcon(true)
            // Runs only when the departure is filled; a missing search bar gives null, which also
            // skips it.
            if (fragment.mSearchbar?.isDepartEmpty == false) {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Main")
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Reservation pour plus tard")
                if (fragment.mFirebaseAnalytics != null) fragment.mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                fragment.setPanelPhase(2)
                if (fragment.mToolbar != null) fragment.mToolbar!!.setTitle(fragment.getString(R.string.toolbar_action2))
                if (fragment.mToolbar != null) fragment.mToolbar!!.setBackOnClickListener { v2: View ->
                    val slidingUpPanelLayout = fragment.requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
                    slidingUpPanelLayout.setPanelState(PanelState.COLLAPSED)
                }
            }
        }
    }
}
