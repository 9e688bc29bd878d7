package com.lorvivel.core;

import java.util.Collection;

/**
 * Null-safe checks and the distance measure used by the place and state trackers.
 */
public class NodeSearch {
    private static final double EARTH_RADIUS_METERS = 6371000.0;

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isEmptyCollection(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEqualString(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * A missing coordinate, or one of exactly 0, counts as invalid.
     */
    public static boolean hasValidCoordinates(LocationFeature location) {
        return location != null && location.getLatitude() != null && location.getLongitude() != null
                && location.getLatitude() != 0 && location.getLongitude() != 0;
    }

    /**
     * Great-circle distance in metres between two points given in degrees.
     */
    public static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return EARTH_RADIUS_METERS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
