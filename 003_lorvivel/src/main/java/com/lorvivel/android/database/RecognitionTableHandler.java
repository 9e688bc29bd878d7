package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.command.ActivityData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stores activity recognitions with a synced_with_server flag. Rows are written as "no" and set to
 * "yes" after upload.
 */
public class RecognitionTableHandler extends BaseTableHandler implements RetentionAware {

	private static RecognitionTableHandler instance = null;

	public static RecognitionTableHandler getInstance(){
		if(instance == null)
			instance = new RecognitionTableHandler();
		
		return instance;
	}


    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

    @Override
    protected String getTableName() {
        return "recognition";
    }

	private ContentValues buildContentValues(ActivityData activity) {

		ContentValues values = new ContentValues();
		values.put("activity_type", activity.activityType);
		values.put("confidence", activity.getConfidence());
		values.put("name", activity.name);
        values.put("timestamp", activity.timestamp);
        values.put("source", activity.source);
        values.put("synced_with_server", "no");
        // Sub-activities and probable activities are stored as JSON text and parsed back in
        // readRecognition.
        values.put("subActivityList", activity.subActivities.toString());
        values.put("timezone", activity.timezone);
        values.put("probable_activities", activity.probableActivities.toString());

		return values;
	}

    /**
     * Collect rows which have not been synced yet, up to 500 items.
     * @param context
     * @return List of items
     */
    public ArrayList<ActivityData> getUnsynced(Context context) {
        ArrayList<ActivityData> list = new ArrayList<ActivityData>();
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        String selection = "synced_with_server = 'no'";
        // The query has no limit. The 500 cap is applied while reading, oldest first.
        Cursor cursor = db.query2(getTableName(), null, selection, null, null,
                null, "timestamp", null);
        cursor.moveToFirst();
        int count = 0;
        while (!cursor.isAfterLast()) {
            list.add(readRecognition(context, cursor));
            cursor.moveToNext();
            //Limiting result size to 500
            count++;
            // Stops after 500 rows, leaving the rest for a later call.
            if(count >= 500) break;
        }
        cursor.close();
        return list;
    }

    /**
     * Update all items with timestrap within the range of [oldestTimestamp, newestTimestamp] as synced.
     * @param context
     */
    public void markSynced(Context context, long oldestTimestamp, long newestTimestamp) {
        ContentValues values = new ContentValues();
        values.put("synced_with_server", "yes");
        // Both ends are inclusive, the same form as buildTimeRangeSelection.
        String selection = "timestamp" + " >= '" + oldestTimestamp + "' AND " + "timestamp" + " <= '" + newestTimestamp + "'";
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        db.update(getTableName(), values, selection,
                null);
    }

    public void insertRecognition(Context context, ActivityData activity) {

		ContentValues values = buildContentValues(activity);

		DatabaseHelper db = DatabaseHelper.getInstance(context);

		db.insert2(getTableName(), values);
	}
	
	private ActivityData readRecognition(Context context, Cursor cursor){
		// Missing sub-activity or probable-activity columns, null values or unparsable JSON leave
		// those fields as ActivityData sets them.
		ActivityData data = new ActivityData(context);
		data.name = cursor.getString(cursor.getColumnIndex("name"));
		data.activityType = cursor.getInt(cursor.getColumnIndex("activity_type"));
		data.confidence = cursor.getInt(cursor.getColumnIndex("confidence"));
		data.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
		data.source = cursor.getString(cursor.getColumnIndex("source"));
		data.timezone = cursor.getString(cursor.getColumnIndex("timezone"));
		try{
			int column = cursor.getColumnIndex("subActivityList");
			if(column != -1){
				String subActivitiesJson = cursor.getString(column);
				if(subActivitiesJson != null)
					data.setSubActivities(new JSONArray(subActivitiesJson));
			}
		}catch(JSONException jex){
			jex.printStackTrace();
		}try{
			int column = cursor.getColumnIndex("probable_activities");
			if(column != -1){
				String probableActivitiesJson = cursor.getString(column);
				if(probableActivitiesJson != null)
					data.probableActivities = new JSONArray(probableActivitiesJson);
			}
		}catch(JSONException jex){
			jex.printStackTrace();
		}

		return data;
	}

    @Override
    public boolean isExpired(Context c) {
        // This table never reports expiry. Old rows are removed through explicit deletes such as
        // deleteOlderThan.
        return false;
    }

    /**
     * Delete all rows older than millisecond time stamp.
     * @param context
     * @param timestampInMilli
     */
    public void deleteOlderThan(Context context, long timestampInMilli) {
        // The range is inclusive from 0, so rows at exactly timestampInMilli are deleted and rows
        // with negative timestamps are kept.
        String selection = "timestamp" + " >= '" + 0L + "' AND " + "timestamp" + " <= '" + timestampInMilli + "'";
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        db.delete(getTableName(), selection, null);
    }
}
