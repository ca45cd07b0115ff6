/*
 * Stand-in for the Places SDK's Place (see Places): the details of a place that a fetch asked for.
 */
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public final class Place {

    /** The details a request can ask for, with the name the web API gives each. */
    public enum Field {
        ID("place_id"),
        NAME("name"),
        TYPES("types"),
        LAT_LNG("geometry"),
        ADDRESS("formatted_address");

        public final String apiName;

        Field(String apiName) {
            this.apiName = apiName;
        }
    }

    /** Place types, named as the web API's types in upper case; any other type is OTHER. */
    public enum Type {
        POINT_OF_INTEREST,
        OTHER
    }

    private final String id;
    private final String name;
    private final List<Type> types;
    private final LatLng latLng;
    private final String address;

    public Place(String id, String name, List<Type> types, LatLng latLng, String address) {
        this.id = id;
        this.name = name;
        this.types = types;
        this.latLng = latLng;
        this.address = address;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public List<Type> getTypes() { return types; }
    public LatLng getLatLng() { return latLng; }
    public String getAddress() { return address; }
}
