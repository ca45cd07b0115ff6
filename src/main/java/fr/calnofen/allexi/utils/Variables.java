/*
 * Holds constants and mutable process-wide state in nested static classes. There are key strings
 * for intents, preferences, request parameters, notification channels and broadcasts, numeric IDs
 * for spe options, and plain static fields for the current user, config, token, location and
 * loaded option arrays. Fields that have no initializer stay null until other code sets them, and
 * all of them live only as long as the process.
 */
package fr.calnofen.allexi.utils;

import android.location.Location;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;

import fr.calnofen.allexi.main.AccountActivity;
import fr.calnofen.allexi.main.BaseActivity;
import fr.calnofen.allexi.model.AddressModel;
import fr.calnofen.allexi.model.AkoscbConfig;
import fr.calnofen.allexi.model.AkoscbUser;
import fr.calnofen.allexi.model.Document;
import fr.calnofen.allexi.model.Informations;
import fr.calnofen.allexi.model.Settings;
import fr.calnofen.allexi.model.Spe;
import fr.calnofen.allexi.model.Token;

import java.util.ArrayList;
import java.util.HashMap;

public class Variables {

    public static class Intent {

        public static class ResultCode {
            /**
             * Android's standard results are RESULT_OK (-1), RESULT_CANCELED (0) and
             * RESULT_FIRST_USER (1), so 3 does not clash with them.
             */
            public static final int RESULT_ERROR = 3;
        }
    }

    /**
     * Two keys that go together, to pass a page title and its URL in one intent.
     */
    public static class WEB {
        public static final String TITLE = "web_title";
        public static final String URL = "web_url";
    }

    public static class ARGS {
        public static final String ARG_TIME = "arg_time";
    }

    public static class PLACES {

        /**
         * One autocomplete session token shared by the whole process; it is null until something
         * assigns it.
         */
        public static AutocompleteSessionToken sessionToken;

        /**
         * Keys for the last search position and the stored results, plus the place type, radius
         * and reload distance. These are not final, so they can be changed at runtime.
         */
        public static class TRAIN {
            public static String LAST_POS_LAT = "lst_pos_train_lat";
            public static String LAST_POS_LNG = "lst_pos_train_lng";
            public static String LAST_SEARCH_RESULTS = "last_train_srch_res";
            public static String TYPE = "train_station";
            /**
             * A Nearby Search radius is given in meters, so this one is 20000.
             */
            public static int RADIUS = 20000;
            public static int DISTANCE_TO_RELOAD = 10;
        }


        /**
         * Built the same way as TRAIN but with its own keys and type, a radius of 30000 and a
         * reload distance of 15.
         */
        public static class AEROPORT {
            public static String LAST_POS_LAT = "lst_pos_air_lat";
            public static String LAST_POS_LNG = "lst_pos_air_lng";
            public static String LAST_SEARCH_RESULTS = "last_air_srch_res";
            public static String TYPE = "airport";
            public static int RADIUS = 30000;
            public static int DISTANCE_TO_RELOAD = 15;
        }

        /**
         * Parameter names for a nearby places request; the values are written exactly as the
         * request expects them.
         */
        public static class NEARBY_SEARCH {
            public static String LOCATION = "location";
            public static String RADIUS = "radius";
            public static String LANGUAGE = "language";
            public static String TYPE = "type";
            public static String KEYWORD = "keyword";
        }
    }

    /**
     * Preference keys for the latest latitude and longitude of the user's own position.
     */
    public static class MY_LOCATION {
        public static String LAST_POS_LAT = "lst_my_pos_lat";
        public static String LAST_POS_LNG = "lst_my_pos_train_lng";
    }

    public static class POI {
        /**
         * LATITUDE/LONGITUDE and LAT/LNG are separate keys, so each payload must use the pair it
         * actually sends.
         */
        public static class PARAM {
            public static final String NAME = "name";
            public static final String LATITUDE = "latitude";
            public static final String LONGITUDE = "longitude";
            public static final String CITY = "city";
            public static final String LAT = "lat";
            public static final String LNG = "lng";
            public static final String RADIUS = "radius";
            public static final String VICINITY = "vicinity";
            public static final String CODES = "codes";
        }

        /**
         * Not final, so any code can change it at runtime.
         */
        public static int RADIUS = 100;

        public static class TYPES {
            public static String IMM = "IMM";
        }
    }

    public static class AKOSCB {
        /**
         * Key for the whole user object; the keys after it name its single fields.
         */
        public static final String AKOSCB_USER = "akoscb_user";
        public static final String ALIAS = "alias";
        public static final String TYPE = "type";
        public static final String BIRTH_DATE = "birthDate";
        public static final String NATIONALITY = "nationality";
        public static final String ADDRESS_LINE_1 = "addressLine1";
        public static final String ADDRESS_LINE_2 = "addressLine2";
        public static final String CITY = "city";
        public static final String ZIP = "zip";
        public static final String COUNTRY = "country";
        public static final String PASSPORT = "passport";
        public static final String CNI_RECTO = "cniRecto";
        public static final String CNI_VERSO = "cniVerso";

        public static class DOCUMENTS {
            public static class TYPE {
                /**
                 * Document status values, compared as strings.
                 */
                public static final String BUSY = "BUSY";
                public static final String ACCEPTED = "ACCEPTED";
                public static final String REFUSED = "REFUSED";
            }

            /**
             * Built once when the class loads, one for each document type, and shared by all code
             * in the process.
             */
            public static Document cniRecto = new Document(AccountActivity.DocumentType.CNI_RECTO);
            public static Document cniVerso = new Document(AccountActivity.DocumentType.CNI_VERSO);
            public static Document passeport = new Document(AccountActivity.DocumentType.PASSPORT);
        }


        /**
         * Both stay null until the user and config are loaded, so readers must handle null.
         */
        public static AkoscbUser USER;
        public static AkoscbConfig CONFIG;

        /**
         * Null until set.
         */
        public static String CURRENT_CARD;

        public static class CARD {
            /**
             * Field names for card registration requests and replies.
             */
            public static final String DATA = "data";
            public static final String REDIRECT_URL = "redirectUrl";
            /**
             * A fixed value sent under REDIRECT_URL.
             */
            public static final String REDIRECT_URL_VALUE = "http://rivo.example/cardConfirmed";
            public static final String REG_URL = "cardRegistrationUrl";
            public static final String EXPIRATION = "cardExpirationDate";
            public static final String CVX = "cardCvx";
            public static final String NUMBER = "cardNumber";
            public static final String REG_DATA = "registrationData";
            public static final String URL_3DS_CONFIRMATION = "card3DSConfirmationUrl";
            public static final String ID = "id";
            public static final String ACCESS_KEY = "accessKey";
            public static final String ACCESS_KEY_REF = "accessKeyRef";
            public static final String CARD_ID = "cardId";

            public static class TYPE {
                public static final String VISA = "VISA";
                public static final String MASTER_CARD = "MASTERCARD";
            }

            /**
             * Each state's value is the same as its name, so a state read back from the server can
             * be compared straight against these constants.
             */
            public static class STATE {
                //the card is registered and in an active state
                public static final String ACTIVE = "ACTIVE";
                //the card registration has started
                public static final String REGISTRATION_STARTED = "REGISTRATION_STARTED";
                //the card was unregistered and is not active anymore
                public static final String INACTIVE = "INACTIVE";
                //the card was blocked when registering it (server)
                public static final String BLOCKED = "BLOCKED";
                //the card has not been verified yet
                public static final String NOT_VERIFIED = "NOT_VERIFIED";
                //the card expiration has been manually filled but the card isn't registered yet
                public static final String RENEWAL_NEEDED = "RENEWAL_NEEDED";
                //the renewal card failed registration
                public static final String REGISTRATION_FAILED = "REGISTRATION_FAILED";
                //the renewal card is registered
                public static final String RENEWAL_DONE = "RENEWAL_DONE";
                //the expiration is filled and the card is registered but is expired
                public static final String EXPIRED = "EXPIRED";
                //the card has been saved in the phone memory but isn't registered yet
                public static final String NOT_FILLED = "NOT_FILLED";
            }
        }
    }

    public static class TOKEN {
        /**
         * Standard OAuth 2.0 token request parameter names.
         */
        public static final String GRANT_TYPE = "grant_type";
        public static final String USR_NAME = "username";
        public static final String PWD = "password";
        public static final String CLIENT_ID = "client_id";
        public static final String CLIENT_SECRET = "client_secret";
        public static final String REFRESH_TOKEN = "refresh_token";


        public static class GRANT_TYPE {
            /**
             * Values for the grant_type parameter: client credentials, or a refresh with a stored
             * refresh token.
             */
            public static final String CLIENT = "client_credentials";
            public static final String REFRESH = "refresh_token";
        }

        /**
         * The token currently in use; null until one has been obtained.
         */
        public static Token TOKEN;
    }

    public static class BROADCAST {
        /**
         * Action strings for broadcasts sent inside the app. Senders and receivers must use the
         * same constant.
         */
        public static final String REQUEST_ACCESS_LOCATION = "com.welremex.tessa.taxi_toulon.reqLoc";
        public static final String REQUEST_ACCOUNT_PERMISSION = "com.welremex.tessa.taxi_toulon.reqAccount";
        public static final String RESULT_CHECK_CARD = "com.welremex.tessa.taxi_toulon.resultCheckCard";
        public static final String DESTROY_APP = "com.welremex.tessa.taxi_toulon.destroyApp";
        public static final String UPDATE_COMING_TRIPS = "com.welremex.tessa.taxi_toulon.updateCTrips";
        public static final String UPDATE_DRAWER = "com.welremex.tessa.taxi_toulon.updateDrawer";
        public static final String CARDS = "com.welremex.tessa.taxi_toulon.cards";
    }

    public static class SPE {
        public static class ID {
            public static class CONSTRAINT {
                /**
                 * Option IDs that are compared with Spe.Value.getId().
                 */
                public static final int CARAVANE = 13;
                public static final int GROS_ANIMAL = 15;
                public static final int PETIT_ANIMAL = 14;
                public static final int GP_TAXI = 17;
                public static final int GP_BERLINE = 18;
                public static final int GP_VAN = 19;
                public static final int CONVENTIONNE = 20;
            }

            public static class PASSENGERS {
                public static final int UN_QUATRE = -5;
                public static final int UN_TROIS = 5;
                public static final int QUATRE = 6;
                public static final int CINQ = 7;
                public static final int SIX = 8;
                public static final int SEPT = 9;
                public static final int HUIT = 10;
            }

            public static class VEHICLE {
                public static final int PMR = 4;
                public static final int BREAK = 11;
                public static final int MONOSPACE = 12;
                public static final int BERLINE = 22;
                public static final int VAN = 23;
            }

            public static class PAYMENT {
                public static final int EN_COMPTE = 1;
                public static final int AMERICAN_EXPRESS = 2;

                public static final int CB = 3;
                public static final int A_BORD = 24;

                public static final int CB_IN_APP = 94;
                public static final int ESPECES = 21;

                /**
                 * The id is null-checked before the comparisons, so a null id returns false
                 * instead of throwing when it is unboxed. Each comparison unboxes to int, so
                 * Integer identity never matters. Example: id 24 (A_BORD) returns true, while id 4
                 * (VEHICLE.PMR) returns false.
                 */
                public static boolean speIsPayment(Spe.Value spe) {
                    Integer id = spe.getId();
                    return id != null && (id == AMERICAN_EXPRESS || id == CB || id == EN_COMPTE || id == ESPECES
                            || id == A_BORD || id == CB_IN_APP);
                }
            }

        }

        /**
         * Field names used to read option lists and settings. Several of them have the same text
         * as the static fields further down.
         */
        public static final String LIST = "list";
        public static final String SPE_1 = "spe1";
        public static final String SPE_2 = "spe2";
        public static final String SPE_3 = "spe3";
        public static final String SPE_4 = "spe4";
        public static final String SPE_5 = "spe5";
        public static final String DEFAULT_PAYMENT_OPT = "defaultPaymentOption";
        public static final String MESS_END_BOOKING_OPT = "messageEndBooking";
        public static final String INFOS = "informations";
        public static final String SETTINGS = "settings";
        public static final String DEFERRED_OPTION = "deferredOption";
        public static final String DEFAULT_VEHICLE_OPT = "defaultVehicleOption";
        /**
         * These arrays start empty rather than null, so looping over them before anything is
         * loaded simply does nothing. To change their size the whole array has to be replaced.
         */
        public static Spe.Value[] CONTRAINT_MAP = new Spe.Value[]{};
        public static Spe.Value[] PASSENGERS_MAP = new Spe.Value[]{};

        /**
         * Kept apart from PAYMENT_MAP, so one can change without touching the other.
         */
        public static Spe.Value[] INITIAL_PAYMENT_MAP = new Spe.Value[]{};
        public static Spe.Value[] PAYMENT_MAP = new Spe.Value[]{};

        public static Spe.Value[] VEHICLE_MAP = new Spe.Value[]{};
        /**
         * Boxed Integer, so null can mean the value has not been received.
         */
        public static Integer defaultPaymentOption;
        public static String messageEndBooking;
        public static Informations informations;
        public static Settings settings;
        public static String deferredOption;
        public static Integer defaultVehicleOption;
    }

    public static class SharedPreferencesVars {
        /**
         * SharedPreferences keys. Renaming one makes values stored under the old name unreachable.
         */
        public static final String CURRENT_TRIP_DURATION = "current_trip_duration";
        public static final String OTHER_TRIP_DURATION = "other_trip_duration";
        public static final String CURRENT_TRIP_SOUND = "current_trip_sound";
        public static final String OTHER_TRIP_SOUND = "other_trip_sound";
        public static final String AKOSCB_ADDRESS_LINE_1 = "akoscb_address_line_1";
        public static final String AKOSCB_ADDRESS_LINE_2 = "akoscb_address_line_2";
        public static final String AKOSCB_ALIAS = "akoscb_alias";
        public static final String AKOSCB_CITY = "akoscb_city";
        public static final String AKOSCB_COUNTRY = "akoscb_country";
        public static final String AKOSCB_TYPE = "akoscb_type";
        public static final String AKOSCB_NATIONALITY = "akoscb_nationality";
        public static final String AKOSCB_BIRTH_DATE = "akoscb_birth_date";
        public static final String AKOSCB_ZIP = "akoscb_zip";
        public static final String DISPLAY_CB_PRE_AUTO = "display_cb_pre_auto";
    }

    public static class NOTIFICATION_CHANNEL {
        /**
         * Android keeps the user's notification settings by channel ID, so IDs must stay the same.
         * The names are the labels shown to the user.
         */
        public static final String OTHER_TRIP_CHANNEL_ID = "other_trip";
        public static final String OTHER_TRIP_CHANNEL_NAME = "Changement d'état autres courses";
        public static final String MAIN_ID = "main_app";
        public static final String MAIN_NAME = "Information Rivo";
        public static final String CURRENT_TRIP_CHANNEL_ID = "current_trip";
        public static final String CURRENT_TRIP_CHANNEL_NAME = "Changement d'état course suivie";
    }

    /**
     * Declared in the order PENDING, RUNNING, FINISHED, so their ordinals go in that order too.
     */
    public enum CoroutineStatus {
        PENDING,
        RUNNING,
        FINISHED,
    }

    /**
     * Process-wide flags that start false and are reset whenever the process restarts.
     */
    public static boolean IS_LOGGED_IN = false;
    public static boolean IS_APP_RUNNING = false;
    public static boolean GONE_ACTIVATE_LOCATION = false;
    public static boolean FAB_POSITION_CLICKED = false;
    /**
     * A static reference to an activity; null until assigned.
     */
    public static BaseActivity BASE_ACTIVITY = null;
    /**
     * One list shared by the whole process; it starts empty and has no locking.
     */
    public static ArrayList<AddressModel> ADDRESSES = new ArrayList<>();

    public static final String MANUAL_TERMINATED_TRIP = "man_term_trip";
    public static final String NOTIFICATIONS_ENABLED = "notifications";
    public static final String PAYMENT_METHOD = "paiement_method";
    public static final String TRIP_ADVISOR_KEY = "tripadvisor_key";
    public static final String LAST_TRIP = "last_trip";
    public static final String CURR_TRIP = "current_trip";
    public static final String APP_STATE = "app_state";
    public static final String COMPANY_TIMEZONE = "company_timezone";
    public static final String GIE_DESCRIPTION = "gie_description";
    public static final String GIE_NIGHT_PRICE_START = "night_price_start";
    public static final String GIE_NIGHT_PRICE_END = "night_price_end";
    public static final String GIE_NAME = "gie_name";
    public static final String GIE_ADDRESS = "gie_address";
    public static final String GIE_PHONE = "gie_phone";
    public static final String GIE_START_ORDER_TIME = "heureservicedebut";
    public static final String GIE_END_ORDER_TIME = "heureservicefin";
    /**
     * Negative, so it is different from every PAYMENT id above, all of which are positive.
     */
    public static final int PAYMENT_NULL = -1;
    public static final int DELAY_TIMEOUT_CARD = 10000;
    public static final String CGV_URL = "cgv_url";
    public static final String REGID = "regId";
    public static final String THEME = "theme";
    /**
     * Both start null and are set at runtime.
     */
    public static String LAST_TAG;
    public static String LAST_ADDRESS;
    public static final String ADDRESS = "address";

    public static final String LAT = "latitude";
    public static final String LNG = "longitude";
    public static final String MESSAGE_INFO_TITLE = "messageInfoTitle";
    public static final String MESSAGE_INFO_MESSAGE = "messageInfoMessage";
    public static final String CB_MIN = "cb_min";

    public static final int DELAY_CARD = 2000;
    public static final String ESTIMATED_PRICE_RATE = "estimated_price_rate";

    public static final String ESTIMATED_PRICE = "estimated_price";

    /**
     * Last known location; null until something stores one.
     */
    public static Location LOCATION;

    /**
     * Has no initializer, so it is null until assigned.
     */
    public static HashMap<String, Object> LAST_DATA;
    public static final String ACCESS_LOCATION = "access_location";

    //Intervals
    public static final int DELAY_RADAR = 15000;
    /**
     * A float, unlike the int delays around it.
     */
    public static final float DURATION_ANIM_RADAR = 30000;
    /**
     * Trips are checked 50 times less often when this delay is used than with
     * DELAY_CHECK_TRIPS_NO_PUSH (300000 / 6000 = 50).
     */
    public static final int DELAY_CHECK_TRIPS = 300000;
    public static final int DELAY_CHECK_TRIPS_NO_PUSH = 6000;
    /**
     * These values are filled in at runtime and stay null until then.
     */
    public static String ALIAS_PSPID;
    public static String ALIAS_URL;
    public static String ALIAS_SECRET;
    public static final int APP_LEVEL_DEV = 0;
    public static final int APP_LEVEL_TEST = 1;
    public static final int APP_LEVEL_PROD = 2;
    /**
     * Fixed to APP_LEVEL_PROD (2); because it is final, it cannot change while the app runs.
     */
    public static final int APP_LEVEL = APP_LEVEL_PROD;

    /**
     * Keys for limits on passenger count and whether they block, followed by keys for logos, legal
     * text, terms and calendar options.
     */
    public static final String PASS_MAX_MESS = "message_pax";
    public static final String PASS_MAX_BLOCK = "block_pax";
    public static final String PASS_MAX = "pax_max";
    public static final String PASS_OBL = "pax_obl";
    public static final String LOGO_START = "logo_start";
    public static final String LOGO_MENU = "logo_menu";
    public static final String LEGAL_NOT = "legal_not";
    public static final String HIDE_TAXI_NUMBER = "hide_taxi_number";
    public static final String CGV_INFO = "cgv_info";
    public static final String CGV_ACC = "cgv_acc";
    public static final String CALENDAR = "calendar_publish";
    public static final String LOGOS_PATH = "netcabLogos";
    /**
     * A float because map zoom levels are floats; 14 is the starting zoom.
     */
    public static final float DEFAULT_MAP_ZOOM = 14;
    public static final String RATE_TRIP = "rateTrip";
    public static final String GET_CONTACTS = "get_contacts";

}
