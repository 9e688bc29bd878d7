/*
 * Stores timestamped boolean idle-mode samples in the device_idle table and returns them as JSON.
 * saveIdleMode stores each pair of second and mode only once. getAllAsJson turns every row into a
 * JSON object tagged with the caller's sync source through rowToJson, and clear removes all rows.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.consts.Consts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceIdleStore extends BaseTableHandler {

    private static DeviceIdleStore instance = null;

    public static DeviceIdleStore getInstance() {
        if (instance == null) {
            instance = new DeviceIdleStore();
        }
        return instance;
    }

    @Override
    public Priority getPriority() {
        return Priority.MEDIUM;
    }

    @Override
    protected String getTableName() {
        return "device_idle";
    }

    public void saveIdleMode(Context context, long time_stamp, boolean isDeviceInIdleMode) {
        // milliseconds to seconds; a row is only added if no identical sample exists
        time_stamp = time_stamp / 1000;
        // Because the timestamp is in seconds, two calls within the same second with the same mode
        // give one row: 1500 ms and 1999 ms both become 1.
        Cursor cursor = DatabaseHelper.getInstance(context).query2(getTableName(), null, "timestamp" + " = " + time_stamp + " AND " + "device_idle_mode" +" = "+(isDeviceInIdleMode ? 1 : 0),
                null, null, null, "timestamp DESC", "1");

        if (cursor.getCount() == 0) {
            ContentValues cv = new ContentValues();
            cv.put("timestamp", time_stamp);
            // A boolean put into ContentValues is stored as 1 or 0, which rowToJson turns back
            // into a boolean with != 0.
            cv.put("device_idle_mode", isDeviceInIdleMode);
            DatabaseHelper.getInstance(context).insert2(getTableName(), cv);
        }
        cursor.close();
    }

    @Override
    public JSONObject rowToJson(Cursor cursor, Consts.SyncSource syncSource) {
        JSONObject json = new JSONObject();
        try {
            json.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
            json.put("device_idle_mode", cursor.getInt(cursor.getColumnIndex("device_idle_mode")) != 0);
            json.put("syncSource", syncSource);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public JSONArray getAllAsJson(Context context, Consts.SyncSource syncSource) {
        JSONArray jsonArray = new JSONArray();
        Cursor cursor = DatabaseHelper.getInstance(context).query2(getTableName(), null, null, null, null, null, null, null);
        // On an empty table moveToFirst fails and isAfterLast is already true, so the array stays
        // empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            jsonArray.put(rowToJson(cursor, syncSource));
            cursor.moveToNext();
        }
        cursor.close();
        return jsonArray;
    }

    public void clear(Context context){
        DatabaseHelper.getInstance(context).delete(getTableName(), null, null);
    }
}
