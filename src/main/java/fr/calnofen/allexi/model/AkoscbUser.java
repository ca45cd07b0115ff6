package fr.calnofen.allexi.model;

import java.util.List;

/**
 * The account of the in-app card payment service.
 */
public class AkoscbUser {
    /** The cards the user may pay with. */
    private List<Card> visiblesCards;
    /** True when the service has blocked the account; in-app card payment is on only for false. */
    private Boolean blocked;

    /**
     * May be null: nothing here replaces a missing list with an empty one.
     */
    public List<Card> getVisiblesCards() { return visiblesCards; }
    public Boolean getBlocked() { return blocked; }
}
