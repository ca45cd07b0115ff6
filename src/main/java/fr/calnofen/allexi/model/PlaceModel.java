package fr.calnofen.allexi.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A place: a point of interest (name) or a street address (number, street, zip code, city), with
 * its Google place id and coordinates.
 */
public class PlaceModel {
    /** The favourite's id on the booking server; null for a place that is not a favourite. */
    private Integer id;
    /** The name the user gave the favourite ("Maison", "Bureau"). */
    private String givenName;
    private boolean isPOI;
    private String name;
    private String number;
    private String street;
    private String zipCode;
    private String city;
    private String placeId;
    private Double latitude;
    private Double longitude;
    private Double distance;
    /**
     * Final and never null. getTypes hands out this list itself, not a copy.
     */
    private final List<String> types = new ArrayList<>();

    public boolean isPOI() { return isPOI; }
    public void setPOI(boolean POI) { isPOI = POI; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }
    public String getZipCode() { return zipCode; }
    public void setZipCode(String zipCode) { this.zipCode = zipCode; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getPlaceId() { return placeId; }
    public void setPlaceId(String placeId) { this.placeId = placeId; }
    public Double getLatitude() { return latitude; }
    public void setLatitude(Double latitude) { this.latitude = latitude; }
    public Double getLongitude() { return longitude; }
    public void setLongitude(Double longitude) { this.longitude = longitude; }
    public Double getDistance() { return distance; }
    public void setDistance(Double distance) { this.distance = distance; }
    public List<String> getTypes() { return types; }
    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getGivenName() { return givenName; }
    public void setGivenName(String givenName) { this.givenName = givenName; }

    /**
     * @return the coordinates as a map position, null while either of them is unknown.
     */
    public LatLng getLatLng() {
        // Callers must check for null before putting the place on the map.
        if (latitude == null || longitude == null) return null;
        return new LatLng(latitude, longitude);
    }

    /**
     * The street line sent with a booking: the street, or the place's name when the street is empty or
     * "Unnamed Road" (a point of interest), with the name in front of the street for a point of interest
     * ("Gare Saint-Charles - Square Narvik"). Never null.
     */
    public String getFormatedStreet() {
        // "Unnamed Road" counts as no street. With no street and no name, the result is empty.
        boolean hasStreet = street != null && !street.trim().isEmpty() && !"Unnamed Road".equals(street);
        boolean hasName = name != null && !name.trim().isEmpty();
        if (!hasStreet) return hasName ? name : "";
        // Name "Gare", street "Rue X", point of interest: "Gare - Rue X". The same place not
        // marked as a point of interest gives "Rue X".
        if (isPOI && hasName) return name + " - " + street;
        return street;
    }

    /**
     * The street number sent with a booking: empty without a number or without a street to carry it.
     */
    public String getFormatedNumber() {
        // Same street test as getFormatedStreet, so a number never goes out without a street line.
        // Keep the two tests in step.
        boolean hasStreet = street != null && !street.trim().isEmpty() && !"Unnamed Road".equals(street);
        if (!hasStreet || number == null) return "";
        // A blank number comes out empty.
        return number.trim();
    }

    @Override
    public String toString() {
        // id, givenName and distance are left out.
        return "PlaceModel{isPOI=" + isPOI + ", name='" + name + "', number='" + number + "', street='" + street
                + "', zipCode='" + zipCode + "', city='" + city + "', placeId='" + placeId + "', latitude=" + latitude
                + ", longitude=" + longitude + ", types=" + types + "}";
    }
}
