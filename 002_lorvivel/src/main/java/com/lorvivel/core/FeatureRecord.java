package com.lorvivel.core;

/**
 * Read-only accessors that FeaturesPerMinute implements; the boxed coordinates allow null.
 */
public interface FeatureRecord {
    long getTimestamp();
    String getArLast();
    String getArState();
    int getArAge();
    Double getLastLat();
    Double getLastLon();
    String getGeologState();
    int getGeologAge();
    String getLastMac();
    String getLastNetwork();
    String getRouterStateType();
    int getRouterAge();
}
