package fr.calnofen.allexi.model;

/**
 * An access token of the dispatch server.
 */
public class Token {
    /** Sent as "Bearer &lt;access_token&gt;" to the dispatch hub. */
    public String access_token;
}
