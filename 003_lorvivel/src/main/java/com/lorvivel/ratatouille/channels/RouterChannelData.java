package com.lorvivel.ratatouille.channels;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Wi-Fi router (access point) as seen at a time in seconds, and whether the device is
 * connected to it.
 */
public class RouterChannelData implements IRatatouilleChannelData {

    private String bssid;
    private String ssid;
    private boolean connected;
    private int level;
    private long timestamp;

    public RouterChannelData(String bssid, String ssid, boolean connected, int level, long timestamp) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.connected = connected;
        this.level = level;
        this.timestamp = timestamp;
    }

    @Override
    public JSONObject toJson() {
        JSONObject retval = new JSONObject();
        try {
            retval.put("bssid", bssid);
            retval.put("ssid", ssid);
            retval.put("connected", connected);
            retval.put("level", level);
            retval.put("timestamp", timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retval;
    }
}
