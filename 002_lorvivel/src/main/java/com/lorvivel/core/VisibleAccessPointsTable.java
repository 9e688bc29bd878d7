/*
 * Logs Wi-Fi access points seen in a scan as rows holding a raw timestamp column and a JSON bundle
 * describing the point. When rows are converted, that bundle is handed back tagged with the sync
 * source; isEligible returns false for this table. insertScanResult unpacks an Android ScanResult
 * into insertAccessPoint. insertAccessPoint adds the device's default time zone ID and writes
 * through the shared DatabaseManager database.
 */
package com.lorvivel.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;

import com.lorvivel.android.consts.Consts;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class VisibleAccessPointsTable extends BaseSyncHandler implements
		SyncCheck {

	private static VisibleAccessPointsTable instance = null;

	public static VisibleAccessPointsTable getInstance() {
		if (instance == null) {
			instance = new VisibleAccessPointsTable();
		}
		return instance;
	}

	@Override
	public String getTableName() {
		return "visible_access_points";
	}

	private ContentValues buildValues(String name, String bssid,
			int signalStrength, long timestamp, String connectedWifiBssid,
			String timeZoneID, String deviceIp) {
		ContentValues contentValues = new ContentValues();
		JSONObject apJson = buildJson(name, bssid, signalStrength, timestamp,
				connectedWifiBssid, timeZoneID, deviceIp);
		contentValues.put("timestamp", timestamp);
		contentValues.put("column_json_bundle", apJson.toString());
		return contentValues;
	}

	private JSONObject buildJson(String name, String mac, int signalStrength,
			long timestamp, String connectedWifiBssid, String timeZoneID,
			String deviceIp) {
		JSONObject json = new JSONObject();
		try {
			json.put("mac", mac);
			json.put("name", name);
			json.put("signal_strength", signalStrength);
			// The application value is taken from ServiceScheduler at insert time, not when the
			// row is synced.
			json.put("application", ServiceScheduler.getInstance()
					.getWeaveChannel());

			boolean connected = false;
			// A point counts as connected only when the current connection's BSSID equals its
			// BSSID, ignoring case. A null connected BSSID marks no point connected, and the
			// device IP is stored only for the connected point.
			if (connectedWifiBssid != null) {
				connected = connectedWifiBssid.equalsIgnoreCase(mac);
			}
			json.put("connected", connected);
			// Seconds in the bundle, while the column keeps the value passed in: 7300 in the
			// column becomes 7 here.
			json.put("timestamp", timestamp / 1000);
			json.put("timezone", timeZoneID);
			if (connected) {
				json.put("ip", deviceIp);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public int insertAccessPoint(Context context, String name, String bssid,
			int signalStrength, long timestamp, String connectedWifiBssid,
			String deviceIp) {

		String timeZoneID = TimeZone.getDefault().getID();
		ContentValues contentValues = buildValues(name, bssid, signalStrength,
				timestamp, connectedWifiBssid, timeZoneID, deviceIp);
		SQLiteDatabase database = DatabaseManager.getInstance(context)
				.getDatabase();
		// SQLiteDatabase.insert returns the new row id, or -1 on failure, narrowed here to int.
		return (int) database.insert(getTableName(), null, contentValues);

	}

	public void insertScanResult(Context context, ScanResult scanResult,
			long timestamp, String connectedWifiBssid, String deviceIp) {

		insertAccessPoint(context, scanResult.SSID, scanResult.BSSID,
				scanResult.level, timestamp, connectedWifiBssid, deviceIp);
	}

	@Override
	public JSONObject toJsonRecord(Cursor cursor, Consts.SyncSource source) {
		JSONObject json = new JSONObject();
		try {
			String jsonString = cursor.getString(cursor
					.getColumnIndex("column_json_bundle"));
			json = new JSONObject(jsonString);
			if (source != null) {
				json.put("syncSource", source);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;

	}

	// we disable sync records of this table.
	@Override
	public boolean isEligible(Context context) {
		return false;
	}

	@Override
	public String getTimestampColumn() {
		return null;
	}
}
