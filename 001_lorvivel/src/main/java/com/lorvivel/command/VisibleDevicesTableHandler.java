/*
 * Maps the "visible_devices_in_network" table at LOW priority. Each row holds a JSON document,
 * which cursorToJson returns with the sync source added.
 */
package com.lorvivel.command;

import android.database.Cursor;

import com.lorvivel.android.database.BaseTableHandler;
import com.lorvivel.android.consts.Consts.SyncSource;

import org.json.JSONException;
import org.json.JSONObject;

public final class VisibleDevicesTableHandler
  extends BaseTableHandler
{
  private static VisibleDevicesTableHandler instance = null;
  
  public static VisibleDevicesTableHandler getInstance()
  {
    if (instance == null) {
      instance = new VisibleDevicesTableHandler();
    }
    return instance;
  }
  
  @Override
  protected final String getTableName()
  {
    return "visible_devices_in_network";
  }

  @Override
  protected final Priority getPriority()
  {
    return Priority.LOW;
  }
  
  @Override
  public final JSONObject cursorToJson(Cursor cursor, SyncSource source)
  {
    JSONObject jsonObject = null;
    try
    {
      // If location_json_data is not valid JSON, the constructor throws before assignment and null
      // is returned, so callers must expect null.
      jsonObject = new JSONObject(cursor.getString(cursor.getColumnIndex("location_json_data")));
      jsonObject.put("syncSource", source);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    return jsonObject;
  }
}
