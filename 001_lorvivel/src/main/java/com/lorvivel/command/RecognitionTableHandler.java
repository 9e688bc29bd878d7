package com.lorvivel.command;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorvivel.android.database.BaseTableHandler;
import com.lorvivel.android.consts.Consts.SyncSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Table handler for activity recognition records
 */
public final class RecognitionTableHandler extends BaseTableHandler
{
	/**
	 * Created lazily on the first call to getInstance.
	 */
	private static RecognitionTableHandler instance = null;

	public static RecognitionTableHandler getInstance()
	{
		if(instance == null)
		{
			instance = new RecognitionTableHandler();
		}
		return instance;
	}

	@Override
	protected final String getTableName()
	{
		return "recognition";
	}

	@Override
	protected final Priority getPriority()
	{
		return Priority.HIGH;
	}

	/**
	 * subActivities and probableActivities must be non-null, since both are stored as JSON text
	 * through toString.
	 */
	public static void insertRecognition(Context context, ActivityRecord activityRecord)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("activity_type", activityRecord.activityType);
		contentValues.put("confidence", activityRecord.confidence);
		contentValues.put("name", activityRecord.name);
		contentValues.put("timestamp", activityRecord.startTime);
		contentValues.put("source", activityRecord.source);
		// Every new row starts out as not yet synced with the server.
		contentValues.put("synced_with_server", "no");
		contentValues.put("subActivityList", activityRecord.subActivities.toString());
		contentValues.put("timezone", activityRecord.timezone);
		contentValues.put("probable_activities", activityRecord.probableActivities.toString());

		DatabaseHelper.getInstance(context).insert("recognition", contentValues);
	}

	/**
	 * Converts the selected rows to the upload format. Returns null when no rows are read or
	 * anything throws. Otherwise the array carries the first and last row ids read.
	 */
	@Override
	public final TimestampedArray loadBatch(Context context, String extraData, SyncSource syncSource)
	{
		JSONArray activityList = new JSONArray();
		String selectionStatement = getWhereClause();
		// Empty extraData passes no selection arguments, so the where clause must then have no
		// placeholders.
		String[] selectionArgs = TextUtils.isEmpty(extraData) ? null : new String[] { extraData };
		// firstToken stays 0 until the first row is read, which assumes no row id is 0.
		long firstToken = 0, lastToken = firstToken;
		Cursor cursor = DatabaseHelper.getInstance(context).query("recognition", null, selectionStatement, selectionArgs, getIdColumn(), "id", "500");
		if(cursor != null)
		{
			try
			{
				for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
				{
					lastToken = cursor.getLong(cursor.getColumnIndex("id"));
					
					if(firstToken == 0)
					{
						firstToken = lastToken;
					}
					
					ActivityRecord record = readRecord(context, cursor);
					long time = record.startTime;
					JSONObject activity = new JSONObject();
					activity.put("name", ActivityRecord.typeName(record.activityType));
					activity.put("activity_type", record.activityType);
					// Stored milliseconds are sent as whole seconds. For example, 1234567 becomes
					// 1234.
					activity.put("start", time / 1000);
					activity.put("confidence", record.confidence);
					activity.put("source", record.source);
					activity.put("sub_activities", record.subActivities);
					LorvivelController.getInstance();
					activity.put("application", LorvivelController.getAppName(record.context));
					activity.put("timezone", record.timezone);
					// probable_activities is left out when it is null or empty.
					if(record.probableActivities != null && record.probableActivities.length() > 0)
					{
						activity.put("probable_activities", record.probableActivities);
					}
					
					if(syncSource != null)
					{
						activity.put("syncSource", syncSource);
					}
					activityList.put(activity);
				}
				// An empty batch returns null, the same as a failure.
				return activityList.length() == 0 ? null : new TimestampedArray(firstToken, lastToken, activityList);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The cursor is closed on every path, including the return above.
				cursor.close();
			}
		}
		return null;
	}
	
	private static ActivityRecord readRecord(Context context, Cursor cursor)
	{
		ActivityRecord record = new ActivityRecord(context);
		// These columns are read without an index check, so the query must include them. Only the
		// two JSON columns below may be absent.
		record.name = cursor.getString(cursor.getColumnIndex("name"));
		record.activityType = cursor.getInt(cursor.getColumnIndex("activity_type"));
		record.confidence = cursor.getInt(cursor.getColumnIndex("confidence"));
		record.startTime = cursor.getLong(cursor.getColumnIndex("timestamp"));
		record.source = cursor.getString(cursor.getColumnIndex("source"));
		record.timezone = cursor.getString(cursor.getColumnIndex("timezone"));
		
		// Bad JSON in one column is logged and leaves that field as the constructor set it. The
		// other column is still read.
		try
		{
			int index = cursor.getColumnIndex("subActivityList");
			if(index != -1)
			{
				String subActivityList = cursor.getString(index);
				if(subActivityList != null)
				{
					record.subActivities = new JSONArray(subActivityList);
					if(record.subActivities == null)
					{
						record.subActivities = new JSONArray();
					}
				}
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		try
		{
			int index = cursor.getColumnIndex("probable_activities");
			if(index != -1)
			{
				String probable_activities = cursor.getString(index);
				if(probable_activities != null)
				{
					record.probableActivities = new JSONArray(probable_activities);
				}
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return record;
	}

	/**
	 * loadBatch hands out the first and last row ids as the batch range, so the range deleted
	 * here is one of ids.
	 */
	@Override
	public final int deleteRange(Context context, long firstId, long lastId)
	{
		String[] args = new String[] { String.valueOf(firstId), String.valueOf(lastId) };
		return DatabaseHelper.getInstance(context).delete("recognition", getRangeWhereClause(), args);
	}
}
