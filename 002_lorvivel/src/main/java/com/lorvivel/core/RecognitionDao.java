/*
 * Singleton store for ActivityRecord rows in the "recognition" table, reached through
 * DatabaseManager. Rows are inserted as unsynced. getUnsyncedActivities hands out batches of up to
 * 500, oldest first, and markSynced flags a timestamp range as synced. deleteBefore prunes old
 * rows, and the latest-timestamp queries read the newest matching row. isEligible reports false.
 */
package com.lorvivel.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RecognitionDao extends BaseSyncHandler implements SyncCheck {

    /**
     * Created on the first getInstance call.
     */
    private static RecognitionDao instance = null;

    public static RecognitionDao getInstance() {
        if (instance == null) {
            instance = new RecognitionDao();
        }
        return instance;
    }

    @Override
    public String getTableName() {
        return "recognition";
    }

    private ContentValues toContentValues(ActivityRecord record) {
        ContentValues values = new ContentValues();
        values.put("activity_type", record.activityType);
        values.put("confidence", record.getConfidence());
        values.put("name", record.name);
        values.put("timestamp", record.timestamp);
        values.put("source", record.source);
        // Every insert starts unsynced, whatever the record's own state.
        values.put("synced_with_server", "no");
        // Sub-activities are stored as JSON text, and fromCursor parses them back.
        values.put("subActivityList", record.subActivities.toString());
        values.put("timezone", record.timezone);

        return values;
    }


    public ArrayList<ActivityRecord> getUnsyncedActivities(Context context) {
        ArrayList<ActivityRecord> activities = new ArrayList<ActivityRecord>();

        SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
        String selectionQuery = "synced_with_server = 'no'";
        // Ascending timestamp order makes each batch the oldest unsynced rows.
        Cursor c = db.query(getTableName(), null, selectionQuery, null, null, null, "timestamp");
        c.moveToFirst();
        int count = 0;
        while (!c.isAfterLast()) {
            // Adding activity to list
            activities.add(fromCursor(context, c));
            c.moveToNext();
            count++;
            // Return at most 500 records
            if (count >= 500) {
                break;
            }
        }
        c.close();
        return activities;
    }

    public void markSynced(Context context, long firstRecordTime, long lastRecordTime) {
        ContentValues values = new ContentValues();
        values.put("synced_with_server", "yes");

        // Inclusive range. Every row whose timestamp falls inside it is flagged, including rows
        // that were not in the batch handed out.
        String whereClause = "timestamp >= '" + firstRecordTime + "' AND " +
                             "timestamp <= '" + lastRecordTime + "'";

        SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
        db.update(getTableName(), values, whereClause, null);
    }

    public void insert(Context context, ActivityRecord activity) {
        ContentValues values = toContentValues(activity);
        SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
        db.insert(getTableName(), null, values);
    }

    private ActivityRecord fromCursor(Context context, Cursor c) {
        ActivityRecord activity = new ActivityRecord(context);
        activity.name = c.getString(c.getColumnIndex("name"));
        activity.activityType = c.getInt(c.getColumnIndex("activity_type"));
        activity.confidence = c.getInt(c.getColumnIndex("confidence"));
        activity.timestamp = c.getLong(c.getColumnIndex("timestamp"));
        activity.source = c.getString(c.getColumnIndex("source"));
        activity.timezone = c.getString(c.getColumnIndex("timezone"));
        try {
            int columnIndex = c.getColumnIndex("subActivityList");
            // An absent column gives -1 and is skipped. Malformed JSON is logged, and the record
            // is returned without sub-activities.
            if (columnIndex != -1) {
                String subActivities = c.getString(columnIndex);
                if (subActivities != null) {
                    activity.setSubActivities(new JSONArray(subActivities));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return activity;
    }

    @Override
    public boolean isEligible(Context context) {
        // Always false.
        return false;
    }

    public void deleteBefore(Context context, long timestamp) {
        // Both bounds are inclusive, so a row at exactly the given timestamp is deleted too.
        String whereClause = "timestamp >= '" + 0 + "' AND " +
                "timestamp <= '" + timestamp + "'";
        SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
        db.delete(getTableName(), whereClause, null);
    }

    public long getLatestTimestamp(final Context context) {
        // A null selection searches the whole table.
        return queryLatestTimestamp(context, null);
    }

    public long getLatestTimestampExcluding(Context context, long sinceTimestamp, long excludeTimestamp){
        StringBuilder sqlWhereSb = new StringBuilder();
        sqlWhereSb.append("timestamp >= '" + sinceTimestamp + "'");
        // Exclusion applies only for a positive value, so 0 means nothing is excluded.
        if(excludeTimestamp > 0) {
            sqlWhereSb.append(" AND timestamp != '" + excludeTimestamp + "'");
        }

        return queryLatestTimestamp(context, sqlWhereSb.toString());
    }

    private long queryLatestTimestamp(Context context, String where){

        SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
        // Fetches only the newest matching row. It returns 0 for an empty result or any error, and
        // the cursor is closed in every case, including the early return.
        Cursor c = db.query(getTableName(), null, where, null, null, null, "timestamp DESC", "1");
        try {
            if (c.getCount() == 0) {
                return 0;
            }
            c.moveToFirst();
            return fromCursor(context, c).timestamp;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            c.close();
        }
        return 0;
    }

}
