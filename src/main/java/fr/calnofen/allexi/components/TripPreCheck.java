package fr.calnofen.allexi.components;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welremex.tessa.demo.R;

import fr.calnofen.allexi.main.CommandFragment;
import fr.calnofen.allexi.main.dialog.ToastErrorDialog;
import fr.calnofen.allexi.model.PlaceModel;
import fr.calnofen.allexi.utils.Utils;
import fr.calnofen.allexi.utils.Variables;

/**
 * The last check of a booking's addresses before it is sent: a departure with coordinates and its
 * marker on the map, and a destination when the operator requires one. It then sends the booking
 * (CommandFragment.resquestTrip); otherwise it shows why and gives the order panel back
 * (errorHappend).
 */
public class TripPreCheck {
    private static final String TAG = "TripPreCheck";

    private final CommandFragment mFragment;

    public TripPreCheck(@NonNull CommandFragment fragment, @Nullable PlaceModel pickup, @Nullable PlaceModel destination) {
        mFragment = fragment;
        // When the fragment is gone, nothing is sent and no error is shown.
        if (!mFragment.isAdded()) return;
        // resquestTrip reads the departure coordinates from the start marker and sends nothing
        // without it.
        if (pickup == null || pickup.getLatLng() == null || CommandFragment.Companion.getMStartMarker() == null) {
            error(R.string.error_try_later, "Départ absent");
            return;
        }
        // With no settings loaded, a missing destination is accepted.
        if (destination == null && Variables.SPE.settings != null && Variables.SPE.settings.getDestinationRequired()) {
            error(R.string.dest_empty_error, "Destination obligatoire absente");
            return;
        }
        // Building the object runs the whole check and sends the booking.
        mFragment.resquestTrip(pickup, destination);
    }

    private void error(int message, String log) {
        Utils.INSTANCE.loge(TAG, log);
        // The panel is given back before the toast, even when there is no activity to show the
        // toast in.
        mFragment.errorHappend();
        Activity activity = mFragment.getActivity();
        if (activity != null) new ToastErrorDialog(mFragment.getString(message), activity).show();
    }
}
