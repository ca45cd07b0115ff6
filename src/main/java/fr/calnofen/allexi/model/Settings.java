package fr.calnofen.allexi.model;

/**
 * The operator's settings, read from the specifics reply.
 */
public class Settings {
    /** Google place ids left out of the search results, separated by ';'. */
    public String places_excl;
    /** A booking must name a destination. */
    private boolean destinationRequired;
    /** Start and end of the booking service hours, "HH:mm" (Paris time); "00:00" or null: no limit. */
    private String heureservicedebut;
    private String heureservicefin;
    /** The price estimate is shown once start and destination are set. */
    private boolean estimatePrice;
    /** The operator dispatches to several groups: the payments offered depend on the groups available. */
    private boolean multiGroups;

    /**
     * No setters: these values change only when a new reply is read into a new Settings.
     */
    public boolean getDestinationRequired() { return destinationRequired; }
    public String getHeureservicedebut() { return heureservicedebut; }
    public String getHeureservicefin() { return heureservicefin; }
    public boolean getEstimatePrice() { return estimatePrice; }
    public boolean getMultiGroups() { return multiGroups; }
}
