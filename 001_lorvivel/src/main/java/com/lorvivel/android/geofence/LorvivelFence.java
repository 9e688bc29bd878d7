/*
 * Base for geofences built from a Node2, copying its identifier and coordinates; subclasses attach
 * the Awareness fence.
 */
package com.lorvivel.android.geofence;

import com.google.android.gms.awareness.fence.AwarenessFence;
import com.lorvivel.command.Node2;

public abstract class LorvivelFence {
    public AwarenessFence awarenessFence;
    public String fenceKey;
    protected long lastUpdated;
    public LorvivelFenceType fenceType;
    public String name;
    public double latitude;
    public double longitude;

    public LorvivelFence(Node2 fence) {
        this.name = fence.lorvivelId;
        this.latitude = fence.getLatitude();
        this.longitude = fence.getLongitude();
        this.fenceType = LorvivelFenceType.OTHER;
        this.lastUpdated = 0;
        // The key is fixed here from name and type, e.g. "home" becomes "home_OTHER"; changing
        // fenceType later leaves it unchanged.
        this.fenceKey = this.name + "_" + this.fenceType;
    }

    public enum LorvivelFenceType {
        OTHER ,ENTERING , EXITING;
    }

}
