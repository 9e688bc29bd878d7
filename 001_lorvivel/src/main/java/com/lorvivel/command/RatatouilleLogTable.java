package com.lorvivel.command;

import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.database.BaseTableHandler;
import com.lorvivel.ratatouille.RatatouillePersistence;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Handler for the "ratatouille_logging" table: the detection engine's persisted states, kept as
 * JSON in column_json_bundle, uploaded by RatLogsSync and read back when the engine restarts.
 */
public final class RatatouilleLogTable extends BaseTableHandler {

    private static RatatouilleLogTable instance = null;

    public static final class LogEntry {
        public long id;
        public long timestamp;
        public boolean synced;
        public RatatouillePersistence persistence;

        public LogEntry(long timestamp, RatatouillePersistence persistence) {
            this.timestamp = timestamp;
            this.persistence = persistence;
        }
    }

    public static RatatouilleLogTable getInstance() {
        if (instance == null) {
            instance = new RatatouilleLogTable();
        }
        return instance;
    }

    @Override
    protected final String getTableName() {
        return "ratatouille_logging";
    }

    @Override
    protected final Priority getPriority() {
        return Priority.LOW;
    }

    /**
     * Up to 500 entries not yet synced, in id order.
     */
    public final ArrayList<LogEntry> getUnsynced(Context context) {
        ArrayList<LogEntry> entries = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getInstance(context).query(getTableName(), null, "synced_with_server = ?",
                new String[]{"no"}, null, "id", "500");
        if (cursor == null) {
            return entries;
        }
        try {
            while (cursor.moveToNext()) {
                LogEntry entry = new LogEntry(cursor.getLong(cursor.getColumnIndex("timestamp")), readPersistence(cursor));
                entry.id = cursor.getLong(cursor.getColumnIndex("id"));
                entries.add(entry);
            }
        } finally {
            cursor.close();
        }
        return entries;
    }

    /**
     * Deletes the entries whose ids lie in [fromId, toId].
     */
    @Override
    public final int deleteRange(Context context, long fromId, long toId) {
        String[] args = new String[]{String.valueOf(fromId), String.valueOf(toId)};
        return DatabaseHelper.getInstance(context).delete(getTableName(), getRangeWhereClause(), args);
    }

    /**
     * The most recently stored engine state, or null when none is stored.
     */
    public static RatatouillePersistence getLatestPersistence(Context context) {
        Cursor cursor = DatabaseHelper.getInstance(context).query("ratatouille_logging", null, "column_json_bundle IS NOT NULL",
                null, null, "id DESC", "1");
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? readPersistence(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    private static RatatouillePersistence readPersistence(Cursor cursor) {
        String json = cursor.getString(cursor.getColumnIndex("column_json_bundle"));
        if (json == null) {
            return null;
        }
        try {
            return new RatatouillePersistence(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
