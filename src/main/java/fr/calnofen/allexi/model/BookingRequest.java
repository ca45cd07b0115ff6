package fr.calnofen.allexi.model;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The body of a booking request (POST to book, PUT to change a booking): the customer, the departure
 * address, the date of a scheduled trip (null: now), the specificities in the order they are added and
 * the optional destination, card, quote and message. Members left null are not sent.
 */
public class BookingRequest {
    /**
     * Stays null for a new booking and is then not sent. It is set for a change to an existing
     * booking.
     */
    private Integer id;
    private final String firstname;
    private final String lastname;
    private final String country;
    private final String mobile;
    private final String email;
    private final Address departure;
    /**
     * Null for an immediate trip, and the key is then left out of the body.
     */
    private final String date;
    /**
     * Never null, so it is always sent, as [] when nothing was added.
     */
    private final List<Integer> specifics = new ArrayList<>();
    /**
     * Field names are the JSON keys Gson writes, so renaming a field renames the key the server
     * receives.
     */
    private String booking_source;
    private String destination;
    /**
     * Coordinates are Strings here and go out as JSON strings, not numbers.
     */
    private String destinationLatitude;
    private String destinationLongitude;
    private String destinationPlaceId;
    private String card;
    private String priceId;
    private String message;

    public BookingRequest(String firstname, String lastname, String country, String mobile, String email,
                          Address departure, String date) {
        this.firstname = firstname;
        this.lastname = lastname;
        this.country = country;
        this.mobile = mobile;
        this.email = email;
        this.departure = departure;
        this.date = date;
    }

    /**
     * Adds a specificity id; a null id is left out.
     */
    public void addSpecif(Integer specificId) {
        // A null in the list would be written into the JSON array.
        if (specificId != null) specifics.add(specificId);
    }

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getBooking_source() { return booking_source; }
    public void setBooking_source(String booking_source) { this.booking_source = booking_source; }
    public String getDestination() { return destination; }
    public void setDestination(String destination) { this.destination = destination; }
    public String getDestinationLatitude() { return destinationLatitude; }
    public void setDestinationLatitude(String destinationLatitude) { this.destinationLatitude = destinationLatitude; }
    public String getDestinationLongitude() { return destinationLongitude; }
    public void setDestinationLongitude(String destinationLongitude) { this.destinationLongitude = destinationLongitude; }
    public String getDestinationPlaceId() { return destinationPlaceId; }
    public void setDestinationPlaceId(String destinationPlaceId) { this.destinationPlaceId = destinationPlaceId; }
    public String getCard() { return card; }
    public void setCard(String card) { this.card = card; }
    public String getPriceId() { return priceId; }
    public void setPriceId(String priceId) { this.priceId = priceId; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    /**
     * @return the request as the JSON body sent to the server.
     */
    public JSONObject toJsonRequest() throws JSONException {
        // Going through Gson keeps its naming and its leaving out of null members. The result is
        // then parsed back into a JSONObject.
        return new JSONObject(new Gson().toJson(this));
    }

    /**
     * A departure address: its parts, position and Google place id. valid tells the address was
     * checked on the map; complement holds what the address lines don't (building, floor).
     */
    public static class Address {
        private final String city;
        private final String street;
        private final String number;
        private final String zipcode;
        private final Double latitude;
        private final Double longitude;
        /**
         * A primitive, so it is always sent, false unless set.
         */
        private final boolean valid;
        private final String complement;
        private final String placeId;

        public Address(String city, String street, String number, String zipcode, Double latitude, Double longitude,
                       boolean valid, String complement, String placeId) {
            this.city = city;
            this.street = street;
            this.number = number;
            this.zipcode = zipcode;
            this.latitude = latitude;
            this.longitude = longitude;
            this.valid = valid;
            this.complement = complement;
            this.placeId = placeId;
        }
    }
}
