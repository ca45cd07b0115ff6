package fr.calnofen.allexi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's trips, as the booking read reply sends them (Gson).
 */
public class TripList {
    /**
     * Returned as it is, so it is null when the reply has no bookings.
     */
    private List<Booking> bookings;

    public List<Booking> getBookings() { return bookings; }

    /**
     * A booked trip. Trips sort by their date (timestamp, in milliseconds), a trip without a date
     * first.
     */
    public static class Booking implements Comparable<Booking> {
        private Integer id;
        /** The booking's id in the dispatch system, the one its alerts name. */
        private String axygestId;
        /**
         * Boxed, because a trip may have no date; compareTo sorts such trips first.
         */
        private Long timestamp;
        private String number;
        private String street;
        private String zipcode;
        private String city;
        private Double departureLatitude;
        private Double departureLongitude;
        private String departurePlaceId;
        /** The destination's address, on one line. */
        private String destination;
        private Double destinationLatitude;
        private Double destinationLongitude;
        private String destinationPlaceId;
        /** The ids of the trip's specificities (vehicle, passengers, constraints, payment). */
        private List<String> arraySpecificIds = new ArrayList<>();
        private String message;

        public Integer getId() { return id; }
        public String getAxygestId() { return axygestId; }
        public void setAxygestId(String axygestId) { this.axygestId = axygestId; }
        public Long getTimestamp() { return timestamp; }
        public String getNumber() { return number; }
        public String getStreet() { return street; }
        public String getZipcode() { return zipcode; }
        public String getCity() { return city; }
        public Double getDepartureLatitude() { return departureLatitude; }
        public Double getDepartureLongitude() { return departureLongitude; }
        public String getDeparturePlaceId() { return departurePlaceId; }
        public String getDestination() { return destination; }
        public Double getDestinationLatitude() { return destinationLatitude; }
        public Double getDestinationLongitude() { return destinationLongitude; }
        public String getDestinationPlaceId() { return destinationPlaceId; }
        public String getMessage() { return message; }

        /**
         * @return the specificity ids, an empty list when the reply has none.
         */
        public List<String> getArraySpecificIds() {
            // When the list is null, a new empty list comes back each time, and anything added to
            // it is not kept.
            return arraySpecificIds != null ? arraySpecificIds : new ArrayList<>();
        }

        @Override
        public int compareTo(Booking other) {
            // Two undated trips compare equal, so a list that mixes dated and undated trips still
            // sorts consistently.
            if (timestamp == null) return other.timestamp == null ? 0 : -1;
            if (other.timestamp == null) return 1;
            // Long.compare rather than a subtraction cast to int, which would overflow for
            // timestamps far apart.
            return Long.compare(timestamp, other.timestamp);
        }
    }
}
