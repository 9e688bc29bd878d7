/*
 * Stores app log lines in a "logs" table and reads them back as JSON. log writes a row with the
 * current time in milliseconds, the category's enum name, a source and content; getLogs queries
 * the table through the shared database helper and turns each row into a JSON object with its id,
 * while cursorToJson turns one row into the same shape without the id. A single lazily created
 * instance serves callers that need the handler object.
 */
package com.lorvivel.command;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.database.BaseTableHandler;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.consts.Consts.SyncSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LogTableHandler extends BaseTableHandler
{

    @Override
    public final String getTableName()
    {
        return "logs";
    }

    @Override
    protected final Priority getPriority()
    {
        return Priority.LOW;
    }

    @Override
    public final JSONObject cursorToJson(Cursor cursor, SyncSource syncSource)
    {
        JSONObject log = new JSONObject();
        try
        {
            // Each column index is looked up by name, so the cursor must include timestamp,
            // category, source and content; a JSONException leaves only the fields put so far.
            log.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
            log.put("category", cursor.getString(cursor.getColumnIndex("category")));
            log.put("source", cursor.getString(cursor.getColumnIndex("source")));
            log.put("content", cursor.getString(cursor.getColumnIndex("content")));
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return log;
    }

    private static LogTableHandler instance = null;

    public static LogTableHandler getInstance()
    {
        // Created on the first call and reused afterwards.
        if (instance == null)
        {
            instance = new LogTableHandler();
        }
        return instance;
    }

    public static void log(Context ctx, Logger.Category category, String source, String content)
    {
        ContentValues vals = new ContentValues();
        vals.put("timestamp", System.currentTimeMillis());
        // category.name() stores the enum constant's name, so a null category throws
        // NullPointerException before any insert.
        vals.put("category", category.name());
        vals.put("source", source);
        vals.put("content", content);
        DatabaseHelper.getInstance(ctx).insert("logs", vals);
    }

    public final JSONArray getLogs(Context ctx)
    {
        JSONArray logs = new JSONArray();
        Cursor cursor = DatabaseHelper.getInstance(ctx).query(
                "logs",
                null,
                null,
                null,
                getIdColumn(),
                "id",
                "500");
        if (cursor != null)
        {
            try
            {
                // On an empty result moveToFirst leaves the cursor after the last row, so the loop
                // body never runs and an empty array is returned.
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    JSONObject log = new JSONObject();
                    try
                    {
                        log.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                        log.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
                        log.put("category", cursor.getString(cursor.getColumnIndex("category")));
                        log.put("source", cursor.getString(cursor.getColumnIndex("source")));
                        log.put("content", cursor.getString(cursor.getColumnIndex("content")));
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    // The object is added even when a put failed, so a row can appear with only
                    // some of its fields.
                    logs.put(log);
                    cursor.moveToNext();
                }
            } catch (Exception e)
            {
                // Any other failure ends the loop early; rows read so far are still returned, and
                // the cursor is closed in finally on every path.
                e.printStackTrace();
            } finally
            {
                cursor.close();
            }
        }
        return logs;

    }
}
