package fr.calnofen.allexi.model;

/**
 * A billing address of the account.
 */
public class AddressModel {
    /**
     * Every field may be null; nothing here checks or fills them.
     */
    public String id;
    public String company;
    public String city;
    public String street_number;
    public String address;
    public String postal_code;
}
