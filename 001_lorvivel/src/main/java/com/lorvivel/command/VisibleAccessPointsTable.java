package com.lorvivel.command;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.wifi.ScanResult;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.BaseTableHandler;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "visible_access_points" table: one row per access point seen or joined, its details as
 * JSON in column_json_bundle; uploaded as the routers channel.
 */
public final class VisibleAccessPointsTable extends BaseTableHandler {
    private static VisibleAccessPointsTable instance = null;

    public static VisibleAccessPointsTable getInstance() {
        if (instance == null) {
            instance = new VisibleAccessPointsTable();
        }
        return instance;
    }

    @Override
    protected final String getTableName() {
        return "visible_access_points";
    }

    @Override
    protected final Priority getPriority() {
        return Priority.MEDIUM;
    }

    @Override
    public final JSONObject rowToJson(Cursor cursor, Consts.SyncSource source) {
        try {
            JSONObject json = new JSONObject(cursor.getString(cursor.getColumnIndex("column_json_bundle")));
            if (source != null) {
                json.put("syncSource", source);
            }
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * timestamp is in milliseconds (the JSON holds seconds); the gateway IP is kept only for the
     * access point the device is connected to.
     */
    public static long insertAccessPoint(Context context, String ssid, String bssid, int rssi, long timestamp,
                                         boolean connected, String gatewayIp, Consts.Source source) {
        JSONObject json = new JSONObject();
        try {
            json.put("mac", bssid);
            json.put("name", ssid);
            json.put("signal_strength", rssi);
            json.put("application", LorvivelController.getAppName(context));
            json.put("connected", connected);
            json.put("timestamp", timestamp / 1000);
            json.put("timezone", TimeZone.getDefault().getID());
            json.put("source", source);
            if (connected) {
                json.put("ip", gatewayIp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }

        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("column_json_bundle", json.toString());
        return DatabaseHelper.getInstance(context).insert("visible_access_points", values);
    }

    /**
     * connectedBssid and connectedSsid name the network the device is on (empty when unknown); the
     * scanned access point counts as connected when its BSSID matches.
     */
    public static long saveScanResult(Context context, ScanResult scanResult, long timestamp, String connectedBssid,
                                      String connectedSsid, String gatewayIp, Consts.Source source) {
        boolean connected = connectedBssid != null && connectedBssid.equalsIgnoreCase(scanResult.BSSID);
        return insertAccessPoint(context, scanResult.SSID, scanResult.BSSID, scanResult.level, timestamp, connected, gatewayIp, source);
    }
}
