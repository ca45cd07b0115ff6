/*
 * Holds the keys and result codes shared by the address lookup service and its callers: the extras
 * of a request, the codes passed to ResultReceiver.send, and the bundle keys of the reply. Most
 * keys are built from PACKAGE_NAME. POINT_ON_MAP and NEED_CAMERA_CENTER are plain strings, and
 * each one serves both as a request extra and as a reply key.
 */
package fr.calnofen.allexi.utils;

/**
 * Defines constants used by the address lookup service
 */
public class GeocodingConstants {

    /**
     * This prefix goes into every key below except POINT_ON_MAP and NEED_CAMERA_CENTER; changing
     * it changes all the other key strings.
     */
    public static final String PACKAGE_NAME = "fr.tessa.netcab";

    // Result codes sent to the receiver.
    public static final int SUCCESS_RESULT = 0;

    public static final int FAILURE_RESULT = 1;

    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";

    public static final String TEXT_EDIT_FROM = PACKAGE_NAME + ".TEXT_EDIT_FROM";

    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";

    public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";

    public static final String RESULT_DATA_KEY_CITY = PACKAGE_NAME + ".RESULT_DATA_KEY_CITY";

    public static final String RESULT_DATA_KEY_ZIPCODE = PACKAGE_NAME + ".RESULT_DATA_KEY_ZIPCODE";

    public static final String RESULT_DATA_KEY_NUMBER = PACKAGE_NAME + ".RESULT_DATA_KEY_NUMBER";

    /**
     * Carries the TEXT_EDIT_FROM flag back in the reply, under a different name from the one used
     * in the request.
     */
    public static final String RESULT_DATA_KEY_BOOL = PACKAGE_NAME + ".RESULT_DATA_KEY_BOOL";

    public static final String POINT_ON_MAP = "pointOnMap";

    public static final String NEED_CAMERA_CENTER = "needCameraCenter";
}
