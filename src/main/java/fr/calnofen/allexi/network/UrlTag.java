/*
 * Constants passed to setTag when a request to the booking server or the hub is built, one per
 * kind of request.
 */
package fr.calnofen.allexi.network;

/**
 * Tags that name each request.
 */
public enum UrlTag {
    BOOKING,
    BOOKING_DELETE,
    BOOKING_READ,
    ESTIMATE_PRICE,
    SPECIFICS,
    FAVORITES,
    RADAR,
    AKOSCB_CONFIG,
    AKOSCB_CHANGE_DEFAULT_CARD,
    RESEND_SMS,
    CHECK_SMS,
    DIRECTIONS,
    LOGIN,
    POI,
    AVAILABLE,
    AKOSCB_USER,
    FCM_TOKEN,
    ADDRESSES
}
