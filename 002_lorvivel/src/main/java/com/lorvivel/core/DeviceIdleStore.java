package com.lorvivel.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.DeviceIdleEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The doze (device idle) samples in the program's "device_idle" table: timestamp in seconds and
 * device_idle_mode, uploaded as the "idles" channel.
 */
public class DeviceIdleStore {
    private static DeviceIdleStore instance = null;

    public static DeviceIdleStore getInstance() {
        if (instance == null) {
            instance = new DeviceIdleStore();
        }
        return instance;
    }

    /**
     * The table keeps the sample's time and idle mode; the scheduled time of the event is not
     * stored.
     */
    public void insertDeviceIdle(Context context, DeviceIdleEvent event) {
        JSONObject json = event.toJson();
        ContentValues values = new ContentValues();
        values.put("timestamp", json.optLong("timestamp"));
        values.put("device_idle_mode", json.optBoolean("device_idle_mode") ? 1 : 0);
        DatabaseManager.getInstance(context).getDatabase().insert("device_idle", null, values);
    }

    public JSONArray getDeviceIdleRecords(Context context, Consts.SyncSource syncSource) {
        JSONArray records = new JSONArray();
        Cursor cursor = DatabaseManager.getInstance(context).getDatabase().query("device_idle", null, null, null, null, null, "timestamp");
        try {
            while (cursor.moveToNext()) {
                JSONObject record = new JSONObject();
                record.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
                record.put("device_idle_mode", cursor.getInt(cursor.getColumnIndex("device_idle_mode")) != 0);
                record.put("syncSource", syncSource);
                records.put(record);
            }
        } catch (JSONException e) {
            FileLogger.getInstance(context).logWithTrace("Error", "DeviceIdleStore.getDeviceIdleRecords", e);
        } finally {
            cursor.close();
        }
        return records;
    }

    public void clear(Context context) {
        DatabaseManager.getInstance(context).getDatabase().delete("device_idle", null, null);
    }
}
