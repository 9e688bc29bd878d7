package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.android.database.BaseTableHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Table handler for monitoring records
 */
public final class MonitoringTableHandler extends BaseTableHandler
{
	@Override
	protected final String getTableName()
	{
		return "monitoring";
	}

	@Override
	protected final Priority getPriority()
	{
		return Priority.HIGH;
	}
	
	@Override
	public final String getRangeWhereClause()
	{
		return "_id BETWEEN ? AND ?";
	}
	
	/**
	 * Deletes the records whose ids lie between the ids of the first and the last entry.
	 * @param ranges records to delete
	 * @return rows count affected, or -1 on a parsing error
	 */
	public static int deleteByIds(Context context, JSONArray ranges)
	{
		// Null or empty input deletes nothing and returns 0, not -1.
		if(ranges == null || ranges.length() <= 0)
		{
			return 0;
		}

		try
		{
			// Entries are assumed to be in id order. With ids 5, 7, 9, rows 5 through 9 are
			// deleted, 6 and 8 included. A missing "id" reads as 0. A first id above the last
			// deletes nothing.
			long fromToken = ((JSONObject) ranges.get(0)).optLong("id");
			long toToken = ((JSONObject) ranges.get(ranges.length() - 1)).optLong("id");
			
			String whereClause = "_id BETWEEN ? AND ?";
			String[] whereArgs = new String[] { String.valueOf(fromToken), String.valueOf(toToken) }; 
			return DatabaseHelper.getInstance(context).delete("monitoring", whereClause, whereArgs);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			return -1;
		}
	}
}
