package fr.calnofen.allexi.components;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;

import org.json.JSONArray;

import fr.calnofen.allexi.main.CommandFragment;
import fr.calnofen.allexi.main.dialog.PoiDialog;
import fr.calnofen.allexi.model.PlaceModel;
import fr.calnofen.allexi.network.PoiRequest;
import fr.calnofen.allexi.utils.Utils;

/**
 * Offers a more precise departure when points of interest lie around it: asks the booking server
 * for those within Variables.POI.RADIUS metres and, when there are some, opens the PoiDialog. A
 * place picked there becomes the departure. Each departure is offered once: the same coordinates
 * asked again (the panel going back to phase 1 or 2) open nothing.
 */
public class SearchPoi {
    private static final String TAG = "SearchPoi";
    private static final String DIALOG_TAG = "poi_dialog";

    /** The coordinates last offered, "lat,lng". */
    private static String lastAsked = null;

    private final CommandFragment mFragment;

    public SearchPoi(@NonNull CommandFragment fragment, @Nullable PlaceModel place) {
        mFragment = fragment;
        // No place, no coordinates, or already a point of interest: nothing more precise to offer.
        if (place == null || place.getLatLng() == null || place.isPOI()) return;
        String key = place.getLatitude() + "," + place.getLongitude();
        if (key.equals(lastAsked)) return;
        // The key is recorded before the request, so the same coordinates are not asked again even
        // when the answer is empty or fails.
        lastAsked = key;
        PoiRequest.INSTANCE.getPoi(place, new JSONArrayRequestListener() {
            @Override
            public void onResponse(JSONArray response) {
                // An empty answer opens nothing, and the coordinates stay recorded.
                if (response == null || response.length() == 0) {
                    Utils.INSTANCE.logd(TAG, "Aucun POI autour du départ");
                    return;
                }
                showDialog(place);
            }

            @Override
            public void onError(ANError anError) {
                Utils.INSTANCE.loge(TAG, "Impossible de récupérer les POI autour du départ");
            }
        });
    }

    private void showDialog(@NonNull PlaceModel place) {
        // The answer may come after the fragment left the screen, or while a dialog is already up.
        if (!mFragment.isAdded() || mFragment.getParentFragmentManager().isStateSaved()) return;
        // Only one POI dialog is shown at a time.
        if (mFragment.getParentFragmentManager().findFragmentByTag(DIALOG_TAG) != null) return;
        PoiDialog dialog = new PoiDialog(place, (chosen, listPoi) -> {
            // null: the user kept the departure as it was.
            if (chosen != null && mFragment.isAdded()) {
                // The chosen place's own coordinates are recorded, so making it the departure
                // offers nothing more around it.
                lastAsked = chosen.getLatitude() + "," + chosen.getLongitude();
                mFragment.setSearchBarFromPlaceModel(chosen, true);
            }
        });
        dialog.show(mFragment.getParentFragmentManager(), DIALOG_TAG);
    }
}
