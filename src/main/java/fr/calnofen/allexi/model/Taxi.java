package fr.calnofen.allexi.model;

import com.google.android.gms.maps.model.Marker;

import java.util.Objects;

/**
 * A taxi shown on the map: the radar's taxis and the one following a trip. Two taxis are the same
 * taxi when they have the same cab id in the same company, wherever they are: each radar round
 * finds the taxis already on the map this way and moves their markers.
 */
public class Taxi {
    /**
     * Final, like companyName: equals and hashCode rest on these two, so a taxi's hash never
     * changes while it sits in a set or map.
     */
    private final String cabId;
    private final String companyName;
    private Double latitude;
    private Double longitude;
    /** When the position was last read, in milliseconds: the base of the next speed. */
    private long currentTime;
    private Marker marker;
    /** The marker's rotation when it was put on the map. */
    private float startRotation;
    /** A move or a rotation of the marker is running; another one waits for its end. */
    private boolean inMove;
    private boolean inRotation;

    public Taxi(String cabId, Double latitude, Double longitude, String companyName, long currentTime) {
        this.cabId = cabId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.companyName = companyName;
        this.currentTime = currentTime;
    }

    public String getCabId() { return cabId; }
    public String getCompanyName() { return companyName; }
    public Double getLatitude() { return latitude; }
    public void setLatitude(Double latitude) { this.latitude = latitude; }
    public Double getLongitude() { return longitude; }
    public void setLongitude(Double longitude) { this.longitude = longitude; }
    public long getCurrentTime() { return currentTime; }
    public void setCurrentTime(long currentTime) { this.currentTime = currentTime; }
    public Marker getMarker() { return marker; }
    public void setMarker(Marker marker) { this.marker = marker; }
    public float getStartRotation() { return startRotation; }
    public void setStartRotation(float startRotation) { this.startRotation = startRotation; }
    public boolean isInMove() { return inMove; }
    public void setInMove(boolean inMove) { this.inMove = inMove; }
    public boolean isInRotation() { return inRotation; }
    public void setInRotation(boolean inRotation) { this.inRotation = inRotation; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Taxi)) return false;
        Taxi taxi = (Taxi) o;
        // A null cab id or company counts as a value, so two taxis with null cab ids in the same
        // company are equal.
        return Objects.equals(cabId, taxi.cabId) && Objects.equals(companyName, taxi.companyName);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so a taxi moved to a new position is still
        // found under its old hash.
        return Objects.hash(cabId, companyName);
    }
}
