package com.lorvivel.ratatouille.channels;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Bluetooth device connecting or disconnecting, at a time in seconds.
 */
public class BluetoothChannelData implements IRatatouilleChannelData {

    private boolean connected;
    private long timestamp;
    private String address;

    public BluetoothChannelData(boolean connected, long timestamp, String address) {
        this.connected = connected;
        this.timestamp = timestamp;
        this.address = address;
    }

    @Override
    public JSONObject toJson() {
        JSONObject retval = new JSONObject();
        try {
            retval.put("connected", connected);
            retval.put("timestamp", timestamp);
            retval.put("address", address);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retval;
    }
}
