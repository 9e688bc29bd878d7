/*
 * Maps the "device_state" table at LOW priority; each row records a named state value, when it was
 * taken and its source. createValues builds a row, insert and insertAll store one or many rows
 * through DatabaseHelper, and cursorToJson turns a stored row back into JSON.
 */
package com.lorvivel.command;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.database.BaseTableHandler;
import com.lorvivel.android.consts.Consts.SyncSource;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceStateTableHandler
  extends BaseTableHandler
{
  private static DeviceStateTableHandler instance = null;
  
  public static DeviceStateTableHandler getInstance()
  {
    if (instance == null) {
      instance = new DeviceStateTableHandler();
    }
    return instance;
  }
  
  @Override
  protected final String getTableName()
  {
    return "device_state";
  }

  @Override
  protected final Priority getPriority()
  {
    return Priority.LOW;
  }
  
  @Override
  public final String getIdColumn()
  {
    return "id, state_name, state_value";
  }
  
  @Override
  public final JSONObject cursorToJson(Cursor cursor, SyncSource source)
  {
    JSONObject jsonObject = new JSONObject();
    try
    {
      jsonObject.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
      jsonObject.put("stateName", cursor.getString(cursor.getColumnIndex("state_name")));
      jsonObject.put("stateValue", cursor.getString(cursor.getColumnIndex("state_value")));
      // The "source" field comes from the row's own source column.
      jsonObject.put("source", cursor.getString(cursor.getColumnIndex("source")));
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    return jsonObject;
  }
  
  public static void insert(Context context, ContentValues values)
  {
    // The row id returned by DatabaseHelper.insert is discarded, so a failed insert goes unnoticed
    // here.
    DatabaseHelper.getInstance(context).insert("device_state", values);
  }
  
  public static void insertAll(Context context, List<ContentValues> values)
  {
    // Goes through batchInsert, so all rows are written in one transaction, null entries are
    // skipped, and a failure stores none of them.
    TableRows tableRow = new TableRows("device_state", values);
    
    DatabaseHelper.getInstance(context).batchInsert(tableRow);
  }
  
  public static ContentValues createValues(String name, String value, String source)
  {
    ContentValues values = new ContentValues();
    // The timestamp is in whole seconds: 12345678 ms becomes 12345 after the integer division.
    values.put("timestamp", Long.valueOf(System.currentTimeMillis() / 1000L));
    values.put("state_name", name);
    values.put("state_value", value);
    values.put("source", source);
    return values;
  }
}
