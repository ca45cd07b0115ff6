package fr.calnofen.allexi.model;

import java.util.List;

/**
 * A vehicle group available around a position, with the specificities it offers (Gson).
 */
public class Available {
    public Integer id;
    public String name;
    public List<Spe.Value> specificities;
}
