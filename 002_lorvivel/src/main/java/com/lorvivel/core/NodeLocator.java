package com.lorvivel.core;

import android.location.Location;

/**
 * Finds the stored place (snapshot) that a location falls in: the nearest one within the
 * location's accuracy, and at least 100 m.
 */
public class NodeLocator {

    public Snapshot locate(DataStore db, LocationFeature location, RouterData state) {
        if (db == null || location == null || location.getLatitude() == null || location.getLongitude() == null) {
            return null;
        }
        SnapshotCollection snapshots = db.getSnapshots();
        if (snapshots == null || snapshots.getSnapshots() == null) {
            return null;
        }
        double radius = Math.max(location.getAccuracy() != null ? location.getAccuracy() : 0, 100);
        Snapshot nearest = null;
        float[] distance = new float[1];
        for (Snapshot snapshot : snapshots.getSnapshots()) {
            if (snapshot.getLatitude() == null || snapshot.getLongitude() == null) {
                continue;
            }
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), snapshot.getLatitude(), snapshot.getLongitude(), distance);
            if (distance[0] <= radius) {
                radius = distance[0];
                nearest = snapshot;
            }
        }
        return nearest;
    }
}
