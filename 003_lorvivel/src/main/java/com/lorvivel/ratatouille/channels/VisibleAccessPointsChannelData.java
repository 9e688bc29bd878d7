package com.lorvivel.ratatouille.channels;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The visible access points of one Wi-Fi scan, with the scan time in seconds.
 */
public class VisibleAccessPointsChannelData implements IRatatouilleChannelData {

    private ArrayList<RouterChannelData> routers;
    private long timestamp;

    public VisibleAccessPointsChannelData(ArrayList<RouterChannelData> routers, long timestamp) {
        this.routers = routers;
        this.timestamp = timestamp;
    }

    @Override
    public JSONObject toJson() {
        JSONObject retval = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (RouterChannelData router : routers) {
                array.put(router.toJson());
            }
            retval.put("routers", array);
            retval.put("timestamp", timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retval;
    }
}
