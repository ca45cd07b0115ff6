package fr.calnofen.allexi.model;

/**
 * The operator's settings, read from the specifics reply.
 */
public class Settings {
    /** Google place ids left out of the search results, separated by ';'. */
    public String places_excl;
}
