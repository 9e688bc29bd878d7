/*
 * Request payload that reports a device idle-mode change, serialized as timestamp,
 * scheduled_timestamp and device_idle_mode.
 */
package com.lorvivel.android.object;

import com.lorvivel.core.RequestPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceIdleEvent extends RequestPayload {

    private long timestamp;
    private long scheduledTimestamp;
    private boolean deviceIdleMode;

    public DeviceIdleEvent(long timestamp, long scheduledTimestamp,
                            boolean deviceIdleMode) {
        // Integer division by 1000, so 1999 is stored as 1. scheduledTimestamp is kept exactly as
        // passed.
        this.timestamp = timestamp / 1000;
        this.scheduledTimestamp = scheduledTimestamp;
        this.deviceIdleMode = deviceIdleMode;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("timestamp", timestamp);
            jsonObject.put("scheduled_timestamp", scheduledTimestamp);
            jsonObject.put("device_idle_mode", deviceIdleMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
