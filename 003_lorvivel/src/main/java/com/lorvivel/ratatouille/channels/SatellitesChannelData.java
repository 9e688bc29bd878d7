package com.lorvivel.ratatouille.channels;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The average number of visible GNSS satellites in one minute, with the minute's start time.
 */
public class SatellitesChannelData implements IRatatouilleChannelData {

    private int satellites;
    private long timestamp;

    public SatellitesChannelData(int satellites, long timestamp) {
        this.satellites = satellites;
        this.timestamp = timestamp;
    }

    @Override
    public JSONObject toJson() {
        JSONObject retval = new JSONObject();
        try {
            retval.put("satellites", satellites);
            retval.put("timestamp", timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retval;
    }
}
