package com.lorvivel.core;

/**
 * Location coordinates, accuracy and time; only the timestamp can change after construction.
 */
public class LocationFeature {
    public Double getLatitude() {
        return latitude;
    }

    private Double latitude;

    public Double getLongitude() {
        return longitude;
    }

    private Double longitude;

    public Double getAccuracy() {
        return accuracy;
    }

    private Double accuracy;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    private long timestamp;

    /**
     * Reachable only from inside this class; it leaves the boxed fields null and the timestamp 0.
     */
    private LocationFeature() {}

    public LocationFeature(Double latitude, Double longitude, Double accuracy, long timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.timestamp = timestamp;
        valid = false;
    }


    private boolean valid;
}
