/*
 * Handler for the low-priority running_mode table that turns a row into a JSON object labelled as
 * running activity, with the row's mode as state, its timestamp and an optional sync source.
 */
package com.lorvivel.command;

import android.database.Cursor;

import com.lorvivel.android.database.BaseTableHandler;
import com.lorvivel.android.consts.Consts.SyncSource;

import org.json.JSONException;
import org.json.JSONObject;

public final class RunningModeTableHandler extends BaseTableHandler {

	private static RunningModeTableHandler instance = null;

	public static RunningModeTableHandler getInstance() {
		if (instance == null) {
			instance = new RunningModeTableHandler();
		}
		return instance;
	}

	@Override
	protected final String getTableName() {
		return "running_mode";
	}

	@Override
	protected final Priority getPriority() {
		return Priority.LOW;
	}

	@Override
	public final JSONObject cursorToJson(Cursor cursor, SyncSource source) {

		JSONObject jsonRunningModeData = new JSONObject();
		try {
			jsonRunningModeData.put("activityType", "running");
			jsonRunningModeData.put("state", cursor.getString(cursor.getColumnIndex("mode")));
            jsonRunningModeData.put("timestamp", cursor.getInt(cursor.getColumnIndex("timestamp")));

			// A null source leaves syncSource out of the JSON.
			if ( source != null ) {
				jsonRunningModeData.put("syncSource", source);
			}
		}
		catch (JSONException e) {
			// On a JSON error the stack trace is printed and the object is returned holding
			// whatever fields were put before the failure.
			e.printStackTrace();
		}

		return jsonRunningModeData;
	}

}
