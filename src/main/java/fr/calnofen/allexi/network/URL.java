package fr.calnofen.allexi.network;

/**
 * The booking server's endpoints, relative to its base URL.
 */
public enum URL {
    BOOKING("/api/booking"),
    BOOKING_DELETE("/cancel"),
    BOOKING_READ("/api/booking/read"),
    // The price estimate of a trip (ShowPriceTask).
    ESTIMATE_PRICE("/api/booking/estimate"),
    SPECIFICS("/api/specifics"),
    FAVORITES("/api/favorites"),
    RADAR("/api/radar"),
    AKOSCB_CONFIG("/api/akoscb/config"),
    CARDS("/api/akoscb/cards"),
    AKOSCB_PREFERRED("/preferred"),
    RESEND_SMS("/api/sms/resend"),
    CHECK_SMS("/api/sms/check"),
    LOGIN("/api/login"),
    POI("/api/poi"),
    // On the dispatch hub (Network.Builder.getHub), like RADAR.
    AVAILABLE("/api/available"),
    AKOSCB_USER("/api/akoscb/user"),
    FCM_TOKEN("/api/device/token"),
    // A billing address, added or (with id_client) edited (SettingsFragment.editAddress).
    ADDRESSES("/api/addresses"),
    // The signed-in account, deleted from the settings.
    ACCOUNT("/api/account"),
    // On the identity server, after its realm (TokenRequest).
    TOKEN("/protocol/openid-connect/token");

    /**
     * Each endpoint starts with '/' and is appended straight to the host, so a host ending in '/'
     * would give "//".
     */
    private final String endpoint;

    URL(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getEndpoint() {
        return endpoint;
    }
}
