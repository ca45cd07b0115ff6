package fr.calnofen.allexi.model;

import java.util.HashMap;

/**
 * The in-app card payment configuration: every key the server sends, kept as it came.
 */
public class AkoscbConfig extends HashMap<String, Object> {
}
