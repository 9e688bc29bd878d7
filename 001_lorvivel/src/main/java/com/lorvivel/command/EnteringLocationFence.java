package com.lorvivel.command;

import com.google.android.gms.awareness.fence.LocationFence;
import com.lorvivel.android.geofence.LorvivelFence;

public final class EnteringLocationFence extends LorvivelFence {

    public EnteringLocationFence(final Node2 node) {
        super(node);
        fenceType = LorvivelFenceType.ENTERING;
        // The key joins the node name with the ENTERING type.
        fenceKey = "" + name + "_" + fenceType;
        // The radius is 50 metres.
        awarenessFence = LocationFence.entering(latitude, longitude, 50.0);
    }
}
