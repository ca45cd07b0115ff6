package fr.calnofen.allexi.model;

/**
 * A specificity (vehicle, passengers, constraint, payment) offered by the operator.
 */
public class Spe {

    public static class Value {
        private Integer id;
        private String label;

        public Integer getId() { return id; }
        public String getLabel() { return label; }
    }
}
