package com.lorvivel.ratatouille.channels;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Steps counted on the phone between two times in seconds, reported at a time in seconds.
 */
public class MobileStepsChannelData implements IRatatouilleChannelData {

    private long startTimestamp;
    private long endTimestamp;
    private int steps;
    private long timestamp;

    public MobileStepsChannelData(long startTimestamp, long endTimestamp, int steps, long timestamp) {
        this.startTimestamp = startTimestamp;
        this.endTimestamp = endTimestamp;
        this.steps = steps;
        this.timestamp = timestamp;
    }

    @Override
    public JSONObject toJson() {
        JSONObject retval = new JSONObject();
        try {
            retval.put("startTimestamp", startTimestamp);
            retval.put("endTimestamp", endTimestamp);
            retval.put("steps", steps);
            retval.put("timestamp", timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retval;
    }
}
