package com.lorvivel.command;

import com.google.android.gms.awareness.fence.LocationFence;
import com.lorvivel.android.geofence.LorvivelFence;

public final class ExitingGeofence extends LorvivelFence {

    public ExitingGeofence(Node2 node) {

        super(node);

        fenceType = LorvivelFenceType.EXITING;

        // Appending the type keeps entering and exiting fences for one node under separate
        // preference keys.
        fenceKey = name + "_" + fenceType;

        // Radius of 50 meters around the node's coordinates.
        awarenessFence = LocationFence.exiting(latitude, longitude, 50.0);
    }
}
