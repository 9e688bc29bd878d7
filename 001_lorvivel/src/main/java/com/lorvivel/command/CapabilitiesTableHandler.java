/*
 * Stores and reads device capabilities in the "capabilities" table, converting between table rows
 * and Capability objects. Reads open a cursor through DatabaseHelper.query, copy the five columns
 * of each row into a Capability and close the cursor in a finally block. saveCapabilities writes
 * through DatabaseHelper.delete followed by batchInsert. getDisplayNames is built on getAll, so
 * each call reloads the whole table.
 */
package com.lorvivel.command;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.database.BaseTableHandler;
import com.lorvivel.resources.device.Capability;

import java.util.ArrayList;
import java.util.List;

/**
 * Table handler for the "capabilities" table. getAll and findByName are static and go through the
 * shared DatabaseHelper, not through this instance.
 */
public final class CapabilitiesTableHandler
  extends BaseTableHandler
{
  private static CapabilitiesTableHandler instance = null;
  
  public static CapabilitiesTableHandler getInstance()
  {
    if (instance == null) {
      instance = new CapabilitiesTableHandler();
    }
    return instance;
  }
  
  @Override
  protected final String getTableName()
  {
    return "capabilities";
  }

  @Override
  protected final Priority getPriority()
  {
    return Priority.HIGH;
  }
  
  /**
   * A null cursor gives an empty list. On an empty table isAfterLast is already true after
   * moveToFirst, so the loop never runs. An exception partway through the loop is only printed,
   * and the rows read before it are still returned.
   */
  public static ArrayList<Capability> getAll(Context context)
  {
    ArrayList<Capability> capabilities = new ArrayList<>();
    Cursor cursor = DatabaseHelper.getInstance(context).query("capabilities", null, null, null, null, null, null);
    if (cursor != null) {
      try
      {
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
          capabilities.add(new Capability(cursor.getString(cursor.getColumnIndex("lorvivel_id")), cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("column_display_name")), cursor.getString(cursor.getColumnIndex("column_description")), cursor.getString(cursor.getColumnIndex("image_ur"))));
          
          cursor.moveToNext();
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      finally
      {
        cursor.close();
      }
    }
    return capabilities;
  }
  
  public static Capability findByName(Context context, String name)
  {
    String selection = "name = ?";
    String[] selectionArgs = {
      name };
    // The last argument goes into the limit slot, so at most one row comes back even if several
    // rows share the name.
    Cursor cursor = DatabaseHelper.getInstance(context).query("capabilities", null, selection, selectionArgs, null, null, "1");
    if (cursor != null) {
      try
      {
        if (cursor.getCount() == 0) {
          // The finally block still closes the cursor before this null reaches the caller.
          return null;
        }
        cursor.moveToFirst();
        return new Capability(cursor.getString(cursor.getColumnIndex("lorvivel_id")), cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("column_display_name")), cursor.getString(cursor.getColumnIndex("column_description")), cursor.getString(cursor.getColumnIndex("image_ur")));
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      finally
      {
        cursor.close();
      }
    }
    // Reached when query returned null or reading the row threw.
    return null;
  }

  /**
   * The display names of the stored capabilities whose names are in the list, matched ignoring
   * case, in table order. Names without a match are dropped.
   */
  public ArrayList<String> getDisplayNames(Context context, ArrayList<String> names)
  {
    ArrayList<String> displayNames = new ArrayList<>();
    // The break stops at the first match, so a capability is added once even if names holds it
    // twice. For names ["WIFI", "wifi"] and a stored "wifi", the result has one entry. An empty
    // names list gives an empty result.
    for (Capability capability : getAll(context)) {
      for (String name : names) {
        if (capability.getName().equalsIgnoreCase(name)) {
          displayNames.add(capability.getDisplayName());
          break;
        }
      }
    }
    return displayNames;
  }

  /**
   * Replaces every stored capability with the given ones (002 GetCapabilitiesCommand).
   */
  public void saveCapabilities(Context context, ArrayList<Capability> capabilities)
  {
    // The delete and the batch insert each take the write lock separately, so a query that runs
    // between them sees an empty table. If batchInsert fails, its transaction is rolled back and
    // the table stays empty.
    DatabaseHelper.getInstance(context).delete("capabilities", null, null);
    List<ContentValues> rows = new ArrayList<>(capabilities.size());
    for (Capability capability : capabilities)
    {
      ContentValues values = new ContentValues();
      values.put("lorvivel_id", capability.getLorvivelId());
      values.put("name", capability.getName());
      values.put("column_display_name", capability.getDisplayName());
      values.put("column_description", capability.getDescription());
      values.put("image_ur", capability.getImageUrl());
      rows.add(values);
    }
    DatabaseHelper.getInstance(context).batchInsert(new TableRows("capabilities", rows));
  }
}
