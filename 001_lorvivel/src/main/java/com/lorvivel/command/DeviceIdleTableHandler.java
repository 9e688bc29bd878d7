/*
 * Maps the "device_idle" table, at MEDIUM priority, for the shared table-handler base class and
 * turns each row into JSON for sync.
 */
package com.lorvivel.command;

import android.database.Cursor;

import com.lorvivel.android.database.BaseTableHandler;
import com.lorvivel.android.consts.Consts.SyncSource;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceIdleTableHandler
  extends BaseTableHandler
{
  private static DeviceIdleTableHandler instance = null;
  
  public static DeviceIdleTableHandler getInstance()
  {
    if (instance == null) {
      instance = new DeviceIdleTableHandler();
    }
    return instance;
  }
  
  @Override
  protected final String getTableName()
  {
    return "device_idle";
  }

  @Override
  protected final Priority getPriority()
  {
    return Priority.MEDIUM;
  }
  
  @Override
  public final JSONObject cursorToJson(Cursor cursor, SyncSource source)
  {
    // The stored device_idle_mode integer becomes a boolean: 0 gives false and any other value
    // gives true. A JSONException is printed, and the fields put so far are still returned.
    JSONObject jsonObject = new JSONObject();
    try
    {
      jsonObject.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
      jsonObject.put("device_idle_mode", cursor.getInt(cursor.getColumnIndex("device_idle_mode")) != 0);
      jsonObject.put("syncSource", source);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    return jsonObject;
  }
}
