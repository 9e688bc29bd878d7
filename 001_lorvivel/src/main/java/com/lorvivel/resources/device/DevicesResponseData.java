package com.lorvivel.resources.device;

import com.lorvivel.sdk.object.BaseResponseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's known devices, as answered by the devices request ("items", each a Device).
 */
public class DevicesResponseData extends BaseResponseData {

    private ArrayList<Device> devices = new ArrayList<Device>();

    public DevicesResponseData(Object rawData) {
        super(rawData);
    }

    /**
     * Entries that Device.fromJson cannot parse are dropped. Unparsable input gives an object with
     * no devices and the status code BaseResponseData reads from it.
     */
    public static DevicesResponseData fromJson(Object response) {
        DevicesResponseData devicesResponseData = new DevicesResponseData(response);
        try {
            JSONArray items = new JSONObject(response.toString()).optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    try {
                        devicesResponseData.devices.add(Device.fromJson(items.getJSONObject(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return devicesResponseData;
    }

    public ArrayList<Device> getDevices() {
        return devices;
    }
}
