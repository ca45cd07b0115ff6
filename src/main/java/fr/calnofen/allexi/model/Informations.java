package fr.calnofen.allexi.model;

/**
 * The operator's information texts.
 */
public class Informations {
}
