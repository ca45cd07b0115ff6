package fr.calnofen.allexi.model;

import fr.calnofen.allexi.main.AccountActivity;

/**
 * An identity document sent for the in-app card payment account.
 */
public class Document {
    /**
     * The document type is all this object holds.
     */
    private final AccountActivity.DocumentType type;

    public Document(AccountActivity.DocumentType type) {
        this.type = type;
    }
}
