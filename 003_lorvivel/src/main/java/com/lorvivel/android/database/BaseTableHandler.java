package com.lorvivel.android.database;

import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.SyncBatch;
import com.lorvivel.command.TimestampedArray;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for table handlers. Subclasses name their table and priority, and may override row
 * serialization and the unsynced-row filter.
 */
public abstract class BaseTableHandler {

    public enum Priority {
        HIGH_NEVER_ERASE,
        HIGH,
        MEDIUM,
        LOW
    }

    protected abstract String getTableName();

    protected abstract Priority getPriority();

    /**
     * Transform a db row into a json object
     * @param cursor Cursors are shared, calling function is responsible for
     * pulling it right and assuring there it is in valid position
     * @param source may be null
     * @return new json object, or null if error
     */
    public JSONObject rowToJson(Cursor cursor, Consts.SyncSource source) {
        // Subclasses that sync override this. Left as is, every collected row is added as null.
        return null;
    }

    public String getTimestampColumn() {
        //For superior tables to override when neeeded
        return "timestamp";
    }

    /**
     * Both ends are inclusive, and the column is always "timestamp" whatever getTimestampColumn
     * returns. For example, (1000, 2000) gives "timestamp >= '1000' AND timestamp <= '2000'".
     */
    protected String buildTimeRangeSelection(long start, long end) {
        return "timestamp" + " >= '" + start + "' AND " + "timestamp" + " <= '" + end + "'";
    }

    protected String buildSelection(String additionalSelection) {
        // Null selects every row of the table.
        return null;
    }

    /**
     * Collect up to 500 rows from table to be synced with server.
     * @return a SyncBatch object will json array, or null when nothing to return
     */
    public SyncBatch collectBatchWhere(Context context, String selection, final Consts.SyncSource syncSource) {
        JSONArray array = new JSONArray();
        String typeSelection = buildSelection(selection);
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        // Rows come oldest first and at most 500 per batch, so the batch range covers only the
        // rows read here.
        Cursor cursor = db.query2(getTableName(), null, typeSelection,
                null, getTimestampColumn(), null, "timestamp", String.valueOf(500));
        cursor.moveToFirst();
        long oldestTimestamp = 0;
        long newestTimestamp = 0;
        while (!cursor.isAfterLast()) {
            //Cursor sorted by timestamp ascending
            newestTimestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            // Keeps the first non-zero timestamp. With ascending order that is the oldest row,
            // unless the leading rows have timestamp 0.
            oldestTimestamp = oldestTimestamp != 0 ? oldestTimestamp : newestTimestamp;
            array.put(rowToJson(cursor, syncSource));
            cursor.moveToNext();
        }
        cursor.close();
        // An empty result yields null rather than an empty batch.
        return array.length() == 0 ? null : new SyncBatch(oldestTimestamp, newestTimestamp, array);
    }

    public SyncBatch collectBatch(Context context, Consts.SyncSource syncSource) {
        return collectBatchWhere(context, null, syncSource);
    }

    /**
     * Clear all rows of this table
     */
    public void clearAll(Context context) {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        db.delete(getTableName(), null, null);
    }

    /**
     * Delete all rows logged within timestamps range
     */
    public void deleteInRange(Context context, long start, long end) {
        String selection = buildTimeRangeSelection(start, end);
        scanRows(context, selection);
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        db.delete(getTableName(), selection, null);
        scanRows(context, selection);
    }

    /**
     * Reads every matching row without using it. Any exception is printed and swallowed, and the
     * cursor is always closed.
     */
    protected void scanRows(Context context, String selection) {
        Cursor cursor = null;
        try {
            DatabaseHelper db = DatabaseHelper.getInstance(context);
            cursor = db.query2(getTableName(), null, selection, null, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // The members below are the ones the 001 table handlers and syncs (com.lorvivel.command) use;
    // they work on the 001 database, com.lorvivel.command.DatabaseHelper.

    /**
     * The upload form of a row; 001 handlers override it.
     */
    public JSONObject cursorToJson(Cursor cursor, Consts.SyncSource source) {
        return rowToJson(cursor, source);
    }

    public String getIdColumn() {
        return "id";
    }

    /**
     * The selection of loadBatch, with one placeholder for its extraData; null selects every row.
     */
    protected String getWhereClause() {
        return null;
    }

    /**
     * Two placeholders: the first and the last id of a range.
     */
    public String getRangeWhereClause() {
        return "id BETWEEN ? AND ?";
    }

    /**
     * Two placeholders: the first and the last timestamp of a range, both included.
     */
    public String getTimeRangeSelection() {
        return "timestamp >= ? AND timestamp <= ?";
    }

    /**
     * Up to 500 rows, oldest first, in their upload form, with the time range they cover; null when
     * there are none.
     */
    public TimestampedArray loadBatch(Context context, String extraData, Consts.SyncSource syncSource) {
        String selection = getWhereClause();
        String[] selectionArgs = (selection == null || extraData == null) ? null : new String[]{extraData};
        Cursor cursor = com.lorvivel.command.DatabaseHelper.getInstance(context).query(getTableName(), null, selection,
                selectionArgs, getIdColumn(), "timestamp", "500");
        if (cursor == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        long startTime = 0;
        long endTime = 0;
        try {
            int timestampIndex = cursor.getColumnIndex("timestamp");
            while (cursor.moveToNext()) {
                endTime = cursor.getLong(timestampIndex);
                if (array.length() == 0) {
                    startTime = endTime;
                }
                array.put(cursorToJson(cursor, syncSource));
            }
        } finally {
            cursor.close();
        }
        return array.length() == 0 ? null : new TimestampedArray(startTime, endTime, array);
    }

    /**
     * Deletes every row of this table.
     */
    public void clearTable(Context context) {
        com.lorvivel.command.DatabaseHelper.getInstance(context).delete(getTableName(), null, null);
    }

    /**
     * Deletes the rows whose timestamps lie in [start, end].
     */
    public int deleteRange(Context context, long start, long end) {
        String[] args = new String[]{String.valueOf(start), String.valueOf(end)};
        return com.lorvivel.command.DatabaseHelper.getInstance(context).delete(getTableName(), getTimeRangeSelection(), args);
    }
}
