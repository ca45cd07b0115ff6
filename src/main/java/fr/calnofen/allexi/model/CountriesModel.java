package fr.calnofen.allexi.model;

/**
 * A country: its name, ISO code (the flag is flag_&lt;code&gt;) and dial code.
 */
public class CountriesModel {
    private final String name;
    /**
     * This holds the ISO code, not the dial code.
     */
    private final String number;
    private final String dialCode;

    public CountriesModel(String name, String number, String dialCode) {
        this.name = name;
        this.number = number;
        this.dialCode = dialCode;
    }

    public String getName() { return name; }
    public String getNumber() { return number; }
    public String getDialCode() { return dialCode; }
}
