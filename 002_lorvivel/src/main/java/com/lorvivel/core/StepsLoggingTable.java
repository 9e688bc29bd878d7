/*
 * Records step counts, with the filtering flag used, into table_steps_logging and turns rows into
 * sync JSON; like the running-mode table, isEligible returns false. Unlike that table, timestamps
 * are stored as given and divided by 1000 only when a row is converted.
 */
package com.lorvivel.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvivel.android.consts.Consts;

import org.json.JSONException;
import org.json.JSONObject;

public class StepsLoggingTable extends BaseSyncHandler implements SyncCheck {
	private static StepsLoggingTable instance = null;

	public static StepsLoggingTable getInstance() {
		if (instance == null) {
			instance = new StepsLoggingTable();
		}
		return instance;
	}

	@Override
	public String getTableName() {
		return "table_steps_logging";
	}

	@Override
	public JSONObject toJsonRecord(Cursor cursor, Consts.SyncSource source) {
		try {
			JSONObject stepRecord = new JSONObject();
			long timestamp = cursor.getLong(cursor
					.getColumnIndex("timestamp"));
			int steps = cursor.getInt(cursor.getColumnIndex("steps_count"));
            int filteringApplied = cursor.getInt(cursor.getColumnIndex("steps_filtering"));

			// Whole-number division at read time, so a stored 12999 becomes 12 in the record.
			stepRecord.put("timestamp", timestamp / 1000);
			stepRecord.put("steps", steps);
            stepRecord.put("filterApplied", filteringApplied);
			if (source != null) {
				stepRecord.put("syncSource", source);
			}

			return stepRecord;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only when a put throws JSONException, in which case callers get null instead of
		// a partial record.
		return null;
	}

	public void logSteps(Context context, long whenStamp, int steps, int filteringUsed) {
		ContentValues stepLogValues = new ContentValues();
		stepLogValues.put("steps_count", steps);
		// Stored unscaled; toJsonRecord does the division by 1000.
		stepLogValues.put("timestamp", whenStamp);
        stepLogValues.put("steps_filtering", filteringUsed);

		SQLiteDatabase database = DatabaseManager.getInstance(context)
				.getDatabase();
		database.insert(getTableName(), null, stepLogValues);
	}

	// we disable sync records of this table.
	@Override
	public boolean isEligible(Context context) {
		return false;
	}

}
