/*
 * Snapshot of device radio, battery, charging and last Wi-Fi readings that round-trips through a
 * JSON string. fromJson and toJson use the same ten keys, so text written by toJson reads back
 * field for field; any failure on read yields an instance holding the initializer defaults instead
 * of partial data.
 */
package com.lorvivel.command;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceState
{

    public boolean bluetoothWasOn;
    public boolean batteryWasOK;
    public boolean airPlaneWasOn;
    public boolean wifiEnabled;
    public String providersString;
    public boolean isCharging;
    public String lastKnownWifiSSID;
    public String lastKnownWifiBSSID;
    public int lastKnownWifiRssi;
    public long lastTimeGoogleReceiverTriggered;

    {
        // These defaults run before each constructor body, so the ten-argument constructor
        // overwrites them while the empty one keeps them; isCharging and
        // lastTimeGoogleReceiverTriggered keep Java's false and 0.
        bluetoothWasOn = true;
        batteryWasOK = true;
        airPlaneWasOn = false;
        wifiEnabled = true;
        providersString = "";
        lastKnownWifiSSID = "";
        lastKnownWifiBSSID = "";
        lastKnownWifiRssi = -1;
    }

    private DeviceState(boolean bluetoothWasOn,
                        boolean batteryWasOK,
                        boolean airPlaneWasOn,
                        boolean wifiEnabled,
                        String providersString,
                        boolean isCharging,
                        String lastKnownWifiSSID,
                        String lastKnownWifiBSSID,
                        int lastKnownWifiRssi,
                        long lastTimeGoogleReceiverTriggered)
    {

        this.bluetoothWasOn = bluetoothWasOn;
        this.batteryWasOK = batteryWasOK;
        this.airPlaneWasOn = airPlaneWasOn;
        this.wifiEnabled = wifiEnabled;
        this.providersString = providersString;
        this.isCharging = isCharging;
        this.lastKnownWifiSSID = lastKnownWifiSSID;
        this.lastKnownWifiBSSID = lastKnownWifiBSSID;
        this.lastKnownWifiRssi = lastKnownWifiRssi;
        this.lastTimeGoogleReceiverTriggered = lastTimeGoogleReceiverTriggered;
    }

    private DeviceState()
    {
    }

    public static DeviceState fromJson(String json)
    {
        // Null or empty input gives the default state without attempting a parse.
        if (TextUtils.isEmpty(json))
        {
            return new DeviceState();
        }
        try
        {
            JSONObject obj = new JSONObject(json);
            // Every key is read with a strict getter, so one missing or mistyped key throws and
            // the whole result falls back to defaults; for example, JSON lacking isCharging loses
            // its stored SSID too.
            return new DeviceState(
                    obj.getBoolean("bluetoothWasOn"),
                    obj.getBoolean("batteryWasOK"),
                    obj.getBoolean("airPlaneWasOn"),
                    obj.getBoolean("wifiEnabled"),
                    obj.getString("providersString"),
                    obj.getBoolean("isCharging"),
                    obj.getString("lastKnownWifiSSID"),
                    obj.getString("lastKnownWifiBSSID"),
                    obj.getInt("lastKnownWifiRssi"),
                    obj.getLong("lastTimeGoogleReceiverTriggered"));
        } catch (JSONException e)
        {
            e.printStackTrace();
            return new DeviceState();
        }
    }

    public String toJson()
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("bluetoothWasOn", bluetoothWasOn);
            obj.put("batteryWasOK", batteryWasOK);
            obj.put("airPlaneWasOn", airPlaneWasOn);
            obj.put("wifiEnabled", wifiEnabled);
            // org.json drops a key whose value is null, so a null providersString or SSID field is
            // left out and a later fromJson of this text falls back to defaults.
            obj.put("providersString", providersString);
            obj.put("isCharging", isCharging);
            obj.put("lastKnownWifiSSID", lastKnownWifiSSID);
            obj.put("lastKnownWifiBSSID", lastKnownWifiBSSID);
            obj.put("lastKnownWifiRssi", lastKnownWifiRssi);
            obj.put("lastTimeGoogleReceiverTriggered", lastTimeGoogleReceiverTriggered);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return obj.toString();
    }
}
