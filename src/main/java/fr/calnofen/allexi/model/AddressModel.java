package fr.calnofen.allexi.model;

/**
 * A billing address of the account.
 */
public class AddressModel {
}
