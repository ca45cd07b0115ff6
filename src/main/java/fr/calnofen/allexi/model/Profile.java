package fr.calnofen.allexi.model;

import java.util.List;

/**
 * The user's account profile, kept as JSON under the "profile" preference (Gson). Payment on account
 * is offered when deferredPayment is 1, on the allowed days, within the timetables' slots if any.
 */
public class Profile {
    /**
     * Compare with 1: a null, like any other value, means no payment on account.
     */
    private Integer deferredPayment;
    /** The days payment on account is allowed, as Utils.getDay numbers them. */
    private List<Integer> allowedDays;
    private Timetables timetables;

    public Integer getDeferredPayment() { return deferredPayment; }
    public List<Integer> getAllowedDays() { return allowedDays; }
    public Timetables getTimetables() { return timetables; }

    public static class Timetables {
        /** No item: the whole day. */
        private List<Timetable> items;

        public List<Timetable> getItems() { return items; }
    }

    /**
     * A time slot, "HH:mm" to "HH:mm".
     */
    public static class Timetable {
        /**
         * "HH:mm" texts, so compare them as times.
         */
        private String start;
        private String end;

        public String getStart() { return start; }
        public String getEnd() { return end; }
    }
}
