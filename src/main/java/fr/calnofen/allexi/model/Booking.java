package fr.calnofen.allexi.model;

/**
 * The booking the server created, as the booking reply sends it under "booking" (Gson).
 */
public class Booking {
    /**
     * Boxed, so it is null when the reply carries no id.
     */
    private Integer id;

    public Integer getId() { return id; }

    @Override
    public String toString() {
        return "Booking{id=" + id + "}";
    }
}
