/*
 * Stores step-count samples as rows of table_steps_logging and turns a row back into a JSON
 * object. logSteps inserts a row through DatabaseHelper. cursorToJson reads the three columns from
 * the cursor's current row and renames them for the JSON output. getInstance lazily creates one
 * shared handler.
 */
package com.lorvivel.command;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.database.BaseTableHandler;
import com.lorvivel.android.consts.Consts.SyncSource;

import org.json.JSONException;
import org.json.JSONObject;

public final class StepsLoggingTable extends BaseTableHandler {
    private static StepsLoggingTable instance = null;

    /**
     * Creates the handler on first use and returns that same one on every later call.
     */
    public static StepsLoggingTable getInstance() {
        if (instance == null) {
            instance = new StepsLoggingTable();
        }
        return instance;
    }

    @Override
    protected final String getTableName() {
        return "table_steps_logging";
    }

    @Override
    protected final Priority getPriority() {
        return Priority.HIGH;
    }

    @Override
    public final JSONObject cursorToJson(Cursor cursor, SyncSource syncSource) {
        try {
            JSONObject jSONObject = new JSONObject();
            // The cursor must contain all three columns, since getColumnIndex returns -1 for a
            // missing one.
            long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            int stepCount = cursor.getInt(cursor.getColumnIndex("steps_count"));
            int filtering = cursor.getInt(cursor.getColumnIndex("steps_filtering"));
            // Example: a stored 1500000000123 ms becomes 1500000000 seconds, as integer division
            // drops the remainder.
            jSONObject.put("timestamp", timestamp / 1000);
            jSONObject.put("steps", stepCount);
            jSONObject.put("filterApplied", filtering);
            if (syncSource != null) {
                jSONObject.put("syncSource", syncSource);
            }
            return jSONObject;
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSONException yields null rather than a partial object, so callers must handle
            // null.
            return null;
        }
    }

    /**
     * timestamp is in milliseconds, as cursorToJson divides it by 1000; stepCount is the step
     * count and filtering the filtering value.
     */
    public static void logSteps(Context context, long timestamp, int stepCount, int filtering) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("steps_count", Integer.valueOf(stepCount));
        contentValues.put("timestamp", Long.valueOf(timestamp));
        contentValues.put("steps_filtering", Integer.valueOf(filtering));
        DatabaseHelper.getInstance(context).insert("table_steps_logging", contentValues);
    }
}
