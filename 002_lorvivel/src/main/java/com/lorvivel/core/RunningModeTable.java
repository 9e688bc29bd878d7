/*
 * Stores running start/stop events in the running_mode table and converts rows to JSON for the
 * shared sync code in BaseSyncHandler. isEligible always returns false, so the table reports
 * itself as not eligible for sync. logMode writes one row per event through the shared
 * DatabaseManager database.
 */
package com.lorvivel.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvivel.android.consts.Consts;

import org.json.JSONException;
import org.json.JSONObject;

public class RunningModeTable extends BaseSyncHandler implements SyncCheck {

	private static RunningModeTable instance = null;

	public static RunningModeTable getInstance() {
		if (instance == null) {
			instance = new RunningModeTable();
		}
		return instance;
	}

	@Override
	public String getTableName() {
		return "running_mode";
	}

	@Override
	public JSONObject toJsonRecord(Cursor cursor, Consts.SyncSource source) {
		JSONObject record = new JSONObject();
		try {
			record.put("activityType", "running");

			String event = cursor.getString(cursor
					.getColumnIndex("mode"));
			record.put("state", event);
			// Read as an int because logMode already stored the value divided down to seconds.
			int timestamp = cursor.getInt(cursor
					.getColumnIndex("timestamp"));
			record.put("timestamp", timestamp);
			if (source != null) {
				record.put("syncSource", source);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return record;
	}

	// we disable sync records of this table.
	@Override
	public boolean isEligible(Context context) {
		return false;
	}

	public void logMode(Context context, long timestamp, boolean isRunning) {

		ContentValues contentValues = buildValues(timestamp, isRunning);
		SQLiteDatabase database = DatabaseManager.getInstance(context)
				.getDatabase();
		database.insert(getTableName(), null, contentValues);
	}

	private ContentValues buildValues(long timestamp, boolean isRunning) {
		ContentValues contentValues = new ContentValues();
		// The given timestamp is divided by 1000 before storing, so 5500 becomes 5. isRunning maps
		// to the text start or stop.
		contentValues.put("timestamp", timestamp / 1000);
		contentValues.put("mode", isRunning ? "start" : "stop");
		return contentValues;
	}

}
