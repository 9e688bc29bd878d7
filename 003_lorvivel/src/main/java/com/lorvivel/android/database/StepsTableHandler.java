package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.consts.Consts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Step counts per timestamp. Rows carry no sync flag, and buildSelection is not overridden, so
 * collectBatch reads every row.
 */
public class StepsTableHandler extends BaseTableHandler implements RetentionAware{

	private static StepsTableHandler instance = null;

	public static StepsTableHandler getInstance() {
		if (instance == null) {
			instance = new StepsTableHandler();
		}
		return instance;
	}

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

    @Override
    protected String getTableName() {
        return "table_steps_logging";
    }

    @Override
    public JSONObject rowToJson(Cursor cursor, Consts.SyncSource source) {
        JSONObject step_json_object = null;
        try {
            step_json_object = new JSONObject();
            long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            int steps_count = cursor.getInt(cursor.getColumnIndex("steps_count"));
            int steps_filtering = cursor.getInt(cursor.getColumnIndex("steps_filtering"));
            // Stored in milliseconds and sent in seconds, so 1500000000999 becomes 1500000000.
            step_json_object.put("timestamp", timestamp / 1000);
            step_json_object.put("steps", steps_count);
            step_json_object.put("filterApplied", steps_filtering);
            if(source != null) {
                step_json_object.put("syncSource", source);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON failure drops the whole row rather than sending a partial object.
            step_json_object = null;
        }
        return step_json_object;
    }


    public void insertSteps(Context context, long timestamp, int stepsCount, int stepsFiltering) {

        ContentValues values = new ContentValues();
        values.put("steps_count", stepsCount);
        values.put("timestamp", timestamp);
        values.put("steps_filtering", stepsFiltering);

        DatabaseHelper db = DatabaseHelper.getInstance(context);

        db.insert2(getTableName(), values);
    }

    @Override
    public boolean isExpired(Context c) {
        // This table never reports expiry.
        return false;
    }
}
