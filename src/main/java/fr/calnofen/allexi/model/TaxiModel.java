package fr.calnofen.allexi.model;

/**
 * The taxi of a followed trip and where the trip stands, as the server sends it (Gson).
 * The state is the trip's state: 5, 6 and 7 the taxi is coming (eta in minutes), 8 the taxi is
 * there, 9 the passenger is on board, 10 the trip is over. A 0.0 driver coordinate means no
 * position yet.
 */
public class TaxiModel {
    /** The taxi's number (its cab id). */
    private String taxi;
    private String description;
    private Integer state;
    /**
     * Kept as the text the server sends; it holds minutes only in states 5 to 7.
     */
    private String eta;
    private String brand;
    private String model;
    private String color;
    /**
     * Primitive: a coordinate missing from the reply reads as 0.0, the "no position yet" value.
     */
    private double driverLatitude;
    private double driverLongitude;

    public String getTaxi() { return taxi; }
    public String getDescription() { return description; }
    public Integer getState() { return state; }
    public String getEta() { return eta; }
    public String getBrand() { return brand; }
    public String getModel() { return model; }
    public String getColor() { return color; }
    public double getDriverLatitude() { return driverLatitude; }
    public double getDriverLongitude() { return driverLongitude; }
}
