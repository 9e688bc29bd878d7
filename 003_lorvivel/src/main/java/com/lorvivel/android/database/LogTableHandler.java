/*
 * Keeps an application log table. insertLog appends rows stamped in milliseconds, rowToJson and
 * getRecentAsJson turn rows into JSON objects with timestamp, category, source and content, and
 * two delete methods prune by time. deleteRange removes everything between the timestamps of the
 * first and last entries of an array. The array must therefore run from oldest to newest, and in
 * reverse order it matches nothing.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogTableHandler extends BaseTableHandler {

    /**
     * Public alongside getInstance, so separate instances can also be made directly.
     */
    public LogTableHandler() {
    }

    @Override
    public String getTableName() {
        return "logs";
    }

    @Override
    protected Priority getPriority() {
        return Priority.LOW;
    }

    @Override
    public JSONObject rowToJson(Cursor cursor, Consts.SyncSource source) {
        JSONObject nextLog = new JSONObject();
        try {
            nextLog.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
            nextLog.put("category", cursor.getString(cursor.getColumnIndex("category")));
            nextLog.put("source", cursor.getString(cursor.getColumnIndex("source")));
            nextLog.put("content", cursor.getString(cursor.getColumnIndex("content")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return nextLog;
    }

    private static LogTableHandler instance = null;


    public static LogTableHandler getInstance() {
        if( instance == null ){
            // Created on the first getInstance call and then reused.
            instance = new LogTableHandler();
        }

        return instance;
    }

    public void insertLog(Context context, Logger.Category category, String source, String content){
        ContentValues values = new ContentValues();

        // Milliseconds, unlike the seconds used by DataRecorder, so the cut-offs below are in
        // milliseconds too.
        long currentTimestamp = System.currentTimeMillis();
        String categoryString = category.name();

        values.put("timestamp", currentTimestamp);
        values.put("category", categoryString);
        values.put("source", source);
        values.put("content", content);
        DatabaseHelper.getInstance(context).insert2(getTableName(), values);
    }

    public void deleteOlderThanWeek(Context context){
        // 7*24*3600*1000 is 604,800,000, which fits in an int before being subtracted from the
        // long current time; rows at exactly the cut-off are removed too.
        String whereClause = "timestamp <= "+(System.currentTimeMillis()-7*24*3600*1000);
        DatabaseHelper.getInstance(context).delete(getTableName(), whereClause, null);
    }

    public void deleteRange(Context context, JSONArray entries) {
        if( entries == null || entries.length() <= 0)
            return;

        try {
            // optLong gives 0 for a missing timestamp. A missing first timestamp therefore widens
            // the range down to the oldest row. Example: entries stamped 1000 and 5000 delete
            // every row from 1000 to 5000, including rows not in the array.
            long firstTimestamp = ((JSONObject) entries.get(0)).optLong("timestamp");
            long lastTimestamp = ((JSONObject) entries.get(entries.length() - 1)).optLong("timestamp");
            String whereClause = "timestamp >= "+firstTimestamp+" AND "+"timestamp"+" <= "+lastTimestamp;
            DatabaseHelper.getInstance(context).delete(getTableName(), whereClause, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONArray getRecentAsJson(Context context) {
        JSONArray result = new JSONArray();

        Cursor cursor = DatabaseHelper.getInstance(context).query2(getTableName(), null, null, null, getTimestampColumn(), null, "timestamp", String.valueOf(500));
        cursor.moveToFirst();
        while (!cursor.isAfterLast()){
            // Builds the same fields as rowToJson, so a change to one must be mirrored in the
            // other.
            JSONObject nextLog = new JSONObject();
            try {
                nextLog.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
                nextLog.put("category", cursor.getString(cursor.getColumnIndex("category")));
                nextLog.put("source", cursor.getString(cursor.getColumnIndex("source")));
                nextLog.put("content", cursor.getString(cursor.getColumnIndex("content")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result.put(nextLog);
            cursor.moveToNext();
        }

        cursor.close();
        return result;
    }

}
