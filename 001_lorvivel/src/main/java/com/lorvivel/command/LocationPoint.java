package com.lorvivel.command;

public class LocationPoint {
    private Double latitude;
    private Double longitude;
    private Double radius;
    public long expiryTime;
    private boolean enabled;

    /**
     * A new point starts disabled with expiryTime 0. The boxed coordinates may be null.
     */
    public LocationPoint (Double latitude, Double longitude, Double radius){
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expiryTime = 0;
        this.enabled = false;
    }


}
