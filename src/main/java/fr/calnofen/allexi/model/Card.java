package fr.calnofen.allexi.model;

import com.welremex.tessa.demo.R;

import fr.calnofen.allexi.utils.Variables;

/**
 * A bank card saved on the in-app card payment account, as the server sends it (Gson).
 * The state is one of Variables.AKOSCB.CARD.STATE, the type one of Variables.AKOSCB.CARD.TYPE and
 * the expiration date a time in milliseconds.
 */
public class Card {
    private String id;
    private String alias;
    private String lastDigits;
    private String type;
    private String state;
    private Long expirationDate;
    private Boolean canBeDeleted;
    private Boolean preferredCard;

    public String getId() { return id; }
    public String getAlias() { return alias; }
    public String getLastDigits() { return lastDigits; }
    public String getType() { return type; }
    public String getState() { return state; }
    public Long getExpirationDate() { return expirationDate; }
    /**
     * Boxed Booleans stay null when the server leaves them out, and unboxing a null throws.
     */
    public Boolean getCanBeDeleted() { return canBeDeleted; }
    public Boolean getPreferredCard() { return preferredCard; }

    /**
     * @return the colour of the card's face for its brand, a neutral one for any other brand.
     */
    public int getResColor(String type) {
        // The parameter is compared, not the card's own type. Calling equals on the constant lets
        // a null type fall through to card_other.
        if (Variables.AKOSCB.CARD.TYPE.VISA.equals(type)) return R.color.card_visa;
        if (Variables.AKOSCB.CARD.TYPE.MASTER_CARD.equals(type)) return R.color.card_mastercard;
        return R.color.card_other;
    }
}
