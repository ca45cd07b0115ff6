package fr.calnofen.allexi.components;

import androidx.annotation.Nullable;

import fr.calnofen.allexi.model.PlaceModel;

/**
 * Holds the callback through which a place chooser (PoiDialog, PlacesAroundAdapter) hands back a
 * more precise place.
 */
public class MorePrecisionDialog {

    /**
     * PlacesAroundAdapter always passes a place with no listPoi.
     */
    public interface MorePrecisionInterface {
        /**
         * @param place   the place chosen, or null when none was
         * @param listPoi the points of interest that go with it, if any
         */
        void onFinish(@Nullable PlaceModel place, @Nullable String listPoi);
    }
}
