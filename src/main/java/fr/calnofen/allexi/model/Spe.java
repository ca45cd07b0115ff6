package fr.calnofen.allexi.model;

/**
 * A specificity (vehicle, passengers, constraint, payment) offered by the operator.
 */
public class Spe {
    private Value[] values;

    /**
     * Returns the array itself, not a copy, so writing into it changes this Spe.
     */
    public Value[] getValues() { return values; }

    public static class Value {
        private Integer id;
        private String label;
        /** Chosen by the user (constraints); not sent by the server. */
        public boolean checked;

        public boolean isChecked() { return checked; }

        public Integer getId() { return id; }
        public String getLabel() { return label; }
    }
}
