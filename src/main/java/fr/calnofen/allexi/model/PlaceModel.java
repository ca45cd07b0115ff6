package fr.calnofen.allexi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A place: a point of interest (name) or a street address (number, street, zip code, city), with
 * its Google place id and coordinates.
 */
public class PlaceModel {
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

    @Override
    public String toString() {
        return "PlaceModel{isPOI=" + isPOI + ", name='" + name + "', number='" + number + "', street='" + street
                + "', zipCode='" + zipCode + "', city='" + city + "', placeId='" + placeId + "', latitude=" + latitude
                + ", longitude=" + longitude + ", types=" + types + "}";
    }
}
