/*
 * Looks up the street address for one Location on a background job and reports the result through
 * a ResultReceiver. enqueueWork queues the Intent with JobIntentService, and onHandleWork passes
 * it to onHandleIntent. onHandleIntent reads the receiver, the location and three flags from the
 * extras into fields, then asks Geocoder for at most one Address. From that address it builds a
 * street line, a city, a postal code and a house number. Success and failure both go through
 * deliverResultToReceiver, which also sends back the flags and the original location so the caller
 * can tell which request the answer belongs to.
 */
package fr.calnofen.allexi.utils;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.welremex.tessa.demo.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends JobIntentService {

    private static final String TAG = "fetchaddressservice";

    /**
     * Unique job ID for this service.
     */
    public static final int JOB_ID = 1;

    /**
     * Set from the RECEIVER extra on every request, and deliverResultToReceiver always calls send
     * on it, so callers must put a ResultReceiver in the intent.
     */
    protected ResultReceiver mReceiver;
    /**
     * These three flags are only copied back into the result bundle; they do not change how the
     * lookup runs.
     */
    private boolean mIsTextAddressFrom;
    private boolean mPointOnMap;
    private boolean needCameraCenter;
    /**
     * Used for the geocoder query and also returned in the result, so the LOCATION_DATA_EXTRA
     * extra must be present.
     */
    private Location location;

    /**
     * Static entry point: every request is queued under JOB_ID, so all of them go to this one
     * service's job queue.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, FetchAddressIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        onHandleIntent(intent);
    }

    protected void onHandleIntent(Intent intent) {
        // Stays empty unless an exception branch fills it; the empty check further down uses this
        // to tell "no match" apart from "lookup failed".
        String errorMessage = "";

        // Get the receiver, the location and the flags passed to this service through extras.
        mReceiver = intent.getParcelableExtra(GeocodingConstants.RECEIVER);
        location = intent.getParcelableExtra(GeocodingConstants.LOCATION_DATA_EXTRA);
        // When the extra is missing, TEXT_EDIT_FROM defaults to true, while POINT_ON_MAP and
        // NEED_CAMERA_CENTER default to false.
        mIsTextAddressFrom = intent.getBooleanExtra(GeocodingConstants.TEXT_EDIT_FROM, true);
        mPointOnMap = intent.getBooleanExtra(GeocodingConstants.POINT_ON_MAP, false);
        needCameraCenter = intent.getBooleanExtra(GeocodingConstants.NEED_CAMERA_CENTER, false);

        // The device's default locale sets the language of the returned address text.
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        List<Address> addresses = null;

        try {
            // Asks for at most one result. Latitude and longitude are read with no null check on
            // location.
            addresses = geocoder.getFromLocation(
                    location.getLatitude(),
                    location.getLongitude(),
                    // Get just a single address.
                    1);
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            errorMessage = getString(R.string.service_not_available);
            // The logged message is the same text later sent to the receiver as the failure
            // message.
            Utils.INSTANCE.loge(TAG, errorMessage);
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values.
            errorMessage = getString(R.string.invalid_lat_long_used);
            // Logs the coordinates as well, so the rejected latitude or longitude shows up in the
            // log.
            Utils.INSTANCE.loge(TAG, errorMessage + ". " +
                    "Latitude = " + location.getLatitude() +
                    ", Longitude = " +
                    location.getLongitude());
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size() == 0) {
            // Fills in the "no address" message only when neither exception branch has already set
            // a more specific one.
            if (errorMessage.isEmpty()) {
                errorMessage = getString(R.string.no_address_found);
                Utils.INSTANCE.loge(TAG, errorMessage);
            }
            // A failure bundle has only the message, the echoed flags and the location; the city,
            // zip code and number keys are left out.
            deliverResultToReceiver(GeocodingConstants.FAILURE_RESULT, errorMessage);
        } else {
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<>();
            String adr;
            if (address.getThoroughfare() != null) {
                adr = address.getThoroughfare();
            } else {
                // Fetch the address lines using getAddressLine and join them.
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    addressFragments.add(address.getAddressLine(i));
                }
                adr = TextUtils.join(System.getProperty("line.separator"), addressFragments);
            }
            String city = null;
            // The literal text "null" counts as missing. Locality wins over sub-locality, and if
            // both are missing city stays null and its key is not added.
            if (address.getLocality() != null && !"null".equals(address.getLocality())) {
                city = address.getLocality();
            } else if (address.getSubLocality() != null && !"null".equals(address.getSubLocality())) {
                city = address.getSubLocality();
            }
            // The postal code is passed on as-is, so it may be null, in which case its key is not
            // added.
            String cp = address.getPostalCode();
            String number = null;
            // An empty sub-thoroughfare is treated as missing, so the number key is only sent when
            // it has text.
            if (address.getSubThoroughfare() != null && !"".equals(address.getSubThoroughfare())) {
                number = address.getSubThoroughfare();
            }
            // The street text goes under RESULT_DATA_KEY, the same key that carries the error
            // message on failure.
            deliverResultToReceiver(GeocodingConstants.SUCCESS_RESULT, adr, city, cp, number);
        }
    }

    /**
     * Failure shortcut: passes null for city, zip code and number, so only the message and the
     * echoed values are sent.
     */
    private void deliverResultToReceiver(int resultCode, String message) {
        deliverResultToReceiver(resultCode, message, null, null, null);
    }

    /**
     * Optional values are added only when they are non-null, so receivers must check that a key
     * exists. The flags and the location are always added.
     */
    private void deliverResultToReceiver(int resultCode, String message, String city, String cp, String number) {
        Bundle bundle = new Bundle();
        bundle.putString(GeocodingConstants.RESULT_DATA_KEY, message);
        Utils.INSTANCE.logd(TAG, "address : " + message);

        if (city != null) {
            bundle.putString(GeocodingConstants.RESULT_DATA_KEY_CITY, city);
            Utils.INSTANCE.logd(TAG, "with city : " + city);
        }

        if (cp != null) {
            bundle.putString(GeocodingConstants.RESULT_DATA_KEY_ZIPCODE, cp);
            Utils.INSTANCE.logd(TAG, "with zip code : " + cp);
        }

        if (number != null) {
            bundle.putString(GeocodingConstants.RESULT_DATA_KEY_NUMBER, number);
            Utils.INSTANCE.logd(TAG, "with number : " + number);
        }

        // The text-edit flag comes back under RESULT_DATA_KEY_BOOL, while the other two flags and
        // the location reuse their request extra names as keys.
        bundle.putBoolean(GeocodingConstants.RESULT_DATA_KEY_BOOL, mIsTextAddressFrom);
        bundle.putBoolean(GeocodingConstants.POINT_ON_MAP, mPointOnMap);
        bundle.putParcelable(GeocodingConstants.LOCATION_DATA_EXTRA, location);
        bundle.putBoolean(GeocodingConstants.NEED_CAMERA_CENTER, needCameraCenter);

        // resultCode is either SUCCESS_RESULT (0) or FAILURE_RESULT (1).
        mReceiver.send(resultCode, bundle);
    }
}
