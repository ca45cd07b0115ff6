package fr.calnofen.allexi.model;

/**
 * An access token of the dispatch server.
 */
public class Token {
}
