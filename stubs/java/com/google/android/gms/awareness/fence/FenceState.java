// Stand-in for the unserved Google Play services Awareness library: the fence state delivered to
// a fence PendingIntent. The EXTRA_* names belong to this stand-in: whoever plays the host fills
// them into the intent (fence key, one of UNKNOWN/FALSE/TRUE, update time in millis).
package com.google.android.gms.awareness.fence;

import android.content.Intent;

public class FenceState {

    public static final int UNKNOWN = 0;
    public static final int FALSE = 1;
    public static final int TRUE = 2;

    public static final String EXTRA_FENCE_KEY = "com.google.android.gms.awareness.fence.FENCE_KEY";
    public static final String EXTRA_CURRENT_STATE = "com.google.android.gms.awareness.fence.CURRENT_STATE";
    public static final String EXTRA_LAST_UPDATE_TIME_MILLIS =
            "com.google.android.gms.awareness.fence.LAST_UPDATE_TIME_MILLIS";

    private final String fenceKey;
    private final int currentState;
    private final long lastFenceUpdateTimeMillis;

    private FenceState(String fenceKey, int currentState, long lastFenceUpdateTimeMillis) {
        this.fenceKey = fenceKey;
        this.currentState = currentState;
        this.lastFenceUpdateTimeMillis = lastFenceUpdateTimeMillis;
    }

    /**
     * Missing extras read as a null key, UNKNOWN and 0.
     */
    public static FenceState extract(Intent intent) {
        return new FenceState(intent.getStringExtra(EXTRA_FENCE_KEY),
                intent.getIntExtra(EXTRA_CURRENT_STATE, UNKNOWN),
                intent.getLongExtra(EXTRA_LAST_UPDATE_TIME_MILLIS, 0L));
    }

    public String getFenceKey() {
        return fenceKey;
    }

    public int getCurrentState() {
        return currentState;
    }

    public long getLastFenceUpdateTimeMillis() {
        return lastFenceUpdateTimeMillis;
    }
}
