/*
 * Logs per-minute feature records in "ratatouille_logging" with a yes/no sync flag. insertLog
 * stores a record's JSON from ActivityStateStore. getUnsynced reads back the oldest unsynced
 * records, and markSynced flags a time range as sent, so callers read, upload, then mark.
 */
package com.lorvivel.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Table of logged feature records with their sync state.
 */
public class RatatouilleLogTable extends BaseSyncHandler{
    private static RatatouilleLogTable instance = null;
    /**
     * Pairs a feature entry with its sync flag; entry is null when the stored JSON was missing or
     * unparsable.
     */
    public static class LogRecord {
        public FeaturesPerMinute entry;
        public boolean synced = false;
    }

    public static RatatouilleLogTable getInstance() {
        if (instance == null) {
            instance = new RatatouilleLogTable();
        }
        return instance;
    }

    @Override
    public String getTableName() {
        return "ratatouille_logging";
    }

    private ContentValues toValues(Context context, LogRecord data) {
        ContentValues values = new ContentValues();
        FeaturesPerMinute state = data.entry;
        JSONObject json = (state==null ? null : ActivityStateStore.toJson(context, state));
        values.put("timestamp", state.getTimestamp());
        // Stored as the strings "yes" and "no", which the queries and fromCursor compare against.
        values.put("synced_with_server", (data.synced ? "yes" : "no"));
        if (json != null) {
            values.put("column_json_bundle", json.toString());
        }
        return values;
    }

    public ArrayList<LogRecord> getUnsynced(Context context) {
        ArrayList<LogRecord> entries = new ArrayList<LogRecord>();
        DatabaseManager manager = DatabaseManager.getInstance(context);
        // Selects rows flagged "no", grouped by timestamp so each timestamp yields one row,
        // ordered by ascending timestamp and capped at 500.
        Cursor c = manager.getDatabase().query(
                getTableName(),
                null,
                "synced_with_server = 'no'",
                null,
                getTimestampColumn(),
                null,
                "timestamp",
                String.valueOf(500));
        c.moveToFirst();
        while (!c.isAfterLast()) {
            LogRecord record = fromCursor(context, c);
            entries.add(record);
            c.moveToNext();
        }
        c.close();
        return entries;
    }

    public void markSynced(Context context, long start, long end) {
        ContentValues values = new ContentValues();
        values.put("synced_with_server", "yes");
        // Every row in the base class time range is set to "yes", whatever its flag was.
        String where = buildTimeRangeWhere(start, end);
        DatabaseManager manager = DatabaseManager.getInstance(context);
        manager.getDatabase().update(getTableName(), values, where, null);
    }

    public void insertLog(Context context, LogRecord data) {
        ContentValues values = toValues(context, data);
        DatabaseManager manager = DatabaseManager.getInstance(context);
        manager.getDatabase().insert(getTableName(), null, values);
    }

    private LogRecord fromCursor(Context context, Cursor c) {
        LogRecord record = new LogRecord();
        String json = c.getString(c.getColumnIndex("column_json_bundle"));
        if (json != null) {
            try {
                record.entry = ActivityStateStore.fromJson(context, new JSONObject(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        int idx = c.getColumnIndex("synced_with_server");
        if (idx != -1) {
            String synced = c.getString(idx);
            // Compared ignoring case; a NULL or missing column leaves synced false.
            record.synced = ( synced != null ? synced.equalsIgnoreCase("yes") : false );
        }
        return record;
    }
}
