package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.consts.Consts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "bluetooth_devices" table: one row per BLE device read over GATT (written by
 * BleDeviceReporter), uploaded one device at a time to the GATT endpoint and then marked synced.
 */
public class BluetoothDevicesTableHandler extends BaseTableHandler {

    private static BluetoothDevicesTableHandler instance = null;

    public static BluetoothDevicesTableHandler getInstance() {
        if (instance == null) {
            instance = new BluetoothDevicesTableHandler();
        }
        return instance;
    }

    @Override
    protected String getTableName() {
        return "bluetooth_devices";
    }

    @Override
    protected Priority getPriority() {
        return Priority.LOW;
    }

    /**
     * The GATT details kept in column_json_bundle (services, manufacturer) with the device's name,
     * address, type and last RSSI.
     */
    @Override
    public JSONObject rowToJson(Cursor cursor, Consts.SyncSource source) {
        try {
            String bundle = cursor.getString(cursor.getColumnIndex("column_json_bundle"));
            JSONObject json = bundle == null ? new JSONObject() : new JSONObject(bundle);
            json.put("device_name", cursor.getString(cursor.getColumnIndex("name")));
            json.put("address", cursor.getString(cursor.getColumnIndex("adress")));
            json.put("type", cursor.getInt(cursor.getColumnIndex("type")));
            json.put("rssi", cursor.getInt(cursor.getColumnIndex("rssi")));
            if (source != null) {
                json.put("syncSource", source);
            }
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The devices not yet synced, in row order; empty when there are none.
     */
    public JSONArray getRecordsToSync(Context context, Consts.SyncSource source) {
        JSONArray records = new JSONArray();
        Cursor cursor = DatabaseHelper.getInstance(context).query2(getTableName(), null, "synced_with_server = ?",
                new String[]{"no"}, null, null, "id", null);
        if (cursor == null) {
            return records;
        }
        while (cursor.moveToNext()) {
            JSONObject json = rowToJson(cursor, source);
            if (json != null) {
                records.put(json);
            }
        }
        cursor.close();
        return records;
    }

    public void markSynced(Context context, String address) {
        ContentValues values = new ContentValues();
        values.put("synced_with_server", "yes");
        DatabaseHelper.getInstance(context).update(getTableName(), values, "adress = ?", new String[]{address});
    }
}
