package fr.calnofen.allexi.model;

/**
 * The account of the in-app card payment service.
 */
public class AkoscbUser {
}
