package com.lorvivel.core;

import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.TimeWindow;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for exporting one table to JSON, at most BATCH_SIZE rows per call, and for deleting
 * exported time ranges.
 */
public abstract class BaseSyncHandler{
    private static final int BATCH_SIZE = 500;
    public abstract String getTableName();
    /**
     * Subclasses map the cursor's current row to JSON; this default yields null.
     */
    public JSONObject toJsonRecord(Cursor c, Consts.SyncSource source) { return null; }
    public String getTimestampColumn() {
        return "timestamp";
    }

    protected String buildTimeRangeWhere(long startFrom, long startTo) {
        // Both bounds are inclusive.
        return "timestamp >= '" + startFrom + "' AND " + "timestamp" + " <= '" + startTo + "'";
    }

    /**
     * The default null selection matches every row, and the query argument is ignored unless a
     * subclass overrides this.
     */
    protected String buildSelection(String query){
        return null;
    }

    public TimeWindow syncWithFilter(Context context, String query, Consts.SyncSource source) {
        JSONArray timeLineArray = new JSONArray();
        // Grouping by the timestamp column returns one row per timestamp value. Rows are in
        // ascending timestamp order, so the last one read holds the largest timestamp.
        Cursor c = DatabaseManager.getInstance(context).getDatabase().query(getTableName(),null, buildSelection(query), null, getTimestampColumn(), null, "timestamp", String.valueOf(BATCH_SIZE));
        c.moveToFirst();
        long min = 0, max = 0;
        while(!c.isAfterLast()){
            max = c.getLong(c.getColumnIndex("timestamp"));
            // min takes the first non-zero timestamp; max follows each row and ends on the last.
            min = min == 0 ? max : min;
            timeLineArray.put(toJsonRecord(c, source));
            c.moveToNext();
        }
        c.close();
        // Null when no row matched, so callers can tell nothing was exported.
        return timeLineArray.length() == 0 ? null : new TimeWindow(min, max, timeLineArray);
    }

    public TimeWindow getUnsyncedRecords(Context context, Consts.SyncSource source) {
        return syncWithFilter(context, null, source);
    }

    public void clearTable(Context context) {
        DatabaseManager.getInstance(context).getDatabase().delete(getTableName(), null, null);
    }

    /**
     * Deletes rows whose timestamp lies in [startFrom, startTo]. A failed delete is logged and not
     * rethrown.
     */
    public void deleteRange(Context context, long startFrom, long startTo) {
        String where = buildTimeRangeWhere(startFrom, startTo);
        traverseRows(context, where);
        try {
            DatabaseManager.getInstance(context).getDatabase().delete(getTableName(), where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        traverseRows(context, where);
    }

    // Walks over the matching rows without reading them
    protected void traverseRows(Context context, String where) {
        Cursor c = null;
        try {
            c = DatabaseManager.getInstance(context).getDatabase().query(getTableName(), null, where, null, null, null, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                c.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
