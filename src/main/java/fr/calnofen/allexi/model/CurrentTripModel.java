package fr.calnofen.allexi.model;

/**
 * A trip just ordered, as it is kept on the phone (SqlDatabase) with what the recap shows.
 * The id is 0 for an immediate trip and -1 for a scheduled one until the server's answer gives the
 * booking id that replaces it.
 */
public class CurrentTripModel {
    /**
     * Check for 0 and −1 before using this as a booking id.
     */
    public int id;
    public String payment;
    public String price;
    public String passengers;
    public String fromStr;
    public double fromPos_lat;
    public double fromPos_lng;
    public String toStr;
    public double toPos_lat;
    public double toPos_lng;
    public String comment;
}
