package fr.calnofen.allexi.model;

/**
 * A vehicle group available around a position, with the specificities it offers (Gson).
 */
public class Available {
    public Integer id;
    public String name;
    /**
     * An array that stays null when the answer names no specificities.
     */
    public Spe.Value[] specificities;
}
