package com.lorvivel.command;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.wifi.ScanResult;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.BaseTableHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.TimeZone;

/**
 * Handler for the "visible_access_points" table: one row per access point seen, its upload form
 * kept as JSON in column_json_bundle. ChannelsSync sends the rows as the "routers" channel.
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

    /**
     * Stores one access point; the gateway IP is kept only for the connected one. The JSON
     * timestamp is in seconds, the column keeps milliseconds.
     */
    public static long insertAccessPoint(Context context, String name, String bssid, int signalStrength, long timestamp,
                                         boolean connected, String gatewayIp, Consts.Source source) {
        JSONObject json = new JSONObject();
        try {
            json.put("mac", bssid);
            json.put("name", name);
            json.put("signal_strength", signalStrength);
            json.put("application", LorvivelController.getAppName(context));
            json.put("connected", connected);
            json.put("timestamp", timestamp / 1000);
            json.put("timezone", TimeZone.getDefault().getID());
            json.put("source", source.name());
            if (connected) {
                json.put("ip", gatewayIp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("timestamp", timestamp);
        contentValues.put("column_json_bundle", json.toString());
        return DatabaseHelper.getInstance(context).insert("visible_access_points", contentValues);
    }

    /**
     * A scan result counts as connected when its BSSID is the connected one, ignoring case.
     */
    public static long saveScanResult(Context context, ScanResult scanResult, long timestamp, String connectedBssid,
                                      String connectedSsid, String gatewayIp, Consts.Source source) {
        boolean connected = connectedBssid != null && connectedBssid.equalsIgnoreCase(scanResult.BSSID);
        return insertAccessPoint(context, scanResult.SSID, scanResult.BSSID, scanResult.level, timestamp, connected, gatewayIp, source);
    }

    @Override
    public final JSONObject cursorToJson(Cursor cursor, Consts.SyncSource source) {
        JSONObject json = new JSONObject();
        try {
            json = new JSONObject(cursor.getString(cursor.getColumnIndex("column_json_bundle")));
            if (source != null) {
                json.put("syncSource", source);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
