/*
 * Request payload that describes a named event with three timestamps and a status code, serialized
 * under camel-case keys that match the field names.
 */
package com.lorvivel.android.object;

import com.lorvivel.core.RequestPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class LorvivelEvent extends RequestPayload {

    public String eventName;
    public long eventTimestamp;
    public long eventDetectionTimestamp;
    public long eventReceivedTimestamp;
    public int status;

    /**
     * Every value is stored exactly as given, with no unit conversion, unlike DeviceIdleEvent,
     * which divides its timestamp by 1000.
     */
    public LorvivelEvent(final String eventName, final long eventTimestamp,
                      final long eventDetectionTimestamp, long eventReceivedTimestamp,
                      final int status) {
        this.eventName = eventName;
        this.eventTimestamp = eventTimestamp;
        this.eventDetectionTimestamp = eventDetectionTimestamp;
        this.eventReceivedTimestamp = eventReceivedTimestamp;
        this.status = status;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            // A null eventName drops the key, because put removes a null value; the numeric fields
            // are always written.
            jsonObject.put("eventName", eventName);
            jsonObject.put("eventTimestamp", eventTimestamp);
            jsonObject.put("eventDetectionTimestamp",
                    eventDetectionTimestamp);
            jsonObject.put("eventReceivedTimestamp",
                    eventReceivedTimestamp);
            jsonObject.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
