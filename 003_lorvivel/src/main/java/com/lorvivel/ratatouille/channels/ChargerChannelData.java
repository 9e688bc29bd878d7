package com.lorvivel.ratatouille.channels;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The charger channel: whether the device is charging, with its battery level and plug type.
 */
public class ChargerChannelData implements IRatatouilleChannelData {

    private boolean charging;
    private int batteryLevel;
    private int plugType;

    public ChargerChannelData(boolean charging, int batteryLevel, int plugType) {
        this.charging = charging;
        this.batteryLevel = batteryLevel;
        this.plugType = plugType;
    }

    @Override
    public JSONObject toJson() {
        JSONObject retval = new JSONObject();
        try {
            retval.put("charging", charging);
            retval.put("batteryLevel", batteryLevel);
            retval.put("plugType", plugType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retval;
    }
}
