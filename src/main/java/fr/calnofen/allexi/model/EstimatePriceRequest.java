/*
 * Holds one price estimate query, fixed at construction: Gson turns its fields into the JSON body
 * that ShowPriceTask posts, and the same coordinates give the two ends of the route drawn on the
 * map.
 */
package fr.calnofen.allexi.model;

/**
 * The body of a price estimate request: start and destination (coordinates and Google place ids,
 * a null place id left out) and the departure time in ISO 8601.
 */
public class EstimatePriceRequest {
    /**
     * The field names are the JSON keys the server reads, so renaming one changes what is sent.
     * The double coordinates can't be null, so they are always sent.
     */
    private final double departureLatitude;
    private final double departureLongitude;
    private final String departurePlaceId;
    private final double destinationLatitude;
    private final double destinationLongitude;
    private final String destinationPlaceId;
    /**
     * The date is sent as given, with no parsing or check here.
     */
    private final String date;

    public EstimatePriceRequest(double departureLatitude, double departureLongitude, String departurePlaceId,
                                double destinationLatitude, double destinationLongitude, String destinationPlaceId,
                                String date) {
        this.departureLatitude = departureLatitude;
        this.departureLongitude = departureLongitude;
        this.departurePlaceId = departurePlaceId;
        this.destinationLatitude = destinationLatitude;
        this.destinationLongitude = destinationLongitude;
        this.destinationPlaceId = destinationPlaceId;
        this.date = date;
    }

    /**
     * ShowPriceTask reads the departure and destination coordinates through these getters to build
     * the LatLng ends of the route it asks Google for.
     */
    public double getDepartureLatitude() { return departureLatitude; }
    public double getDepartureLongitude() { return departureLongitude; }
    public String getDeparturePlaceId() { return departurePlaceId; }
    public double getDestinationLatitude() { return destinationLatitude; }
    public double getDestinationLongitude() { return destinationLongitude; }
    public String getDestinationPlaceId() { return destinationPlaceId; }
    public String getDate() { return date; }
}
