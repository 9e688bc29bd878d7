package com.lorvivel.core;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.lorvivel.android.consts.Consts;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Created lazily on the first getInstance call.
 */
public class BluetoothTable extends BaseSyncHandler implements SyncCheck{
	
	private static BluetoothTable instance = null;
	
	public static BluetoothTable getInstance(){
		if(instance == null){
			instance = new BluetoothTable();
		}
		return instance;
	}
	
	@Override
	public String getTableName() {
		return "bluetooth_detected_devices";
	}
	
	@SuppressLint("NewApi")
	private ContentValues buildValues(long timestamp, int rssi, BluetoothDevice device, String timezone) {
		
		ContentValues values = new ContentValues();
		int type = 0;
		// BluetoothDevice.getType exists only from API 18, so older devices store type 0.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
			type = device.getType();
		}
		values.put("type", type);
		values.put("name", device.getName());
		// The column is named "adress" here and in toJsonRecord, so both must change together.
		values.put("adress", device.getAddress());
		// Stored in seconds. For example, 1,500,000 ms is stored as 1500, and toJsonRecord sends
		// it unchanged.
		values.put("timestamp",  timestamp / 1000);
		values.put("rssi", rssi );
		values.put("timezone", timezone);
		// Stored as text: "bonded", "bonding", or "none" for any other value.
		values.put("column_bond_state", bondStateName(device.getBondState()));
		
		return values;
	}
	
	private String bondStateName(int state) {
		if(state == BluetoothDevice.BOND_BONDED) return "bonded";
		if(state == BluetoothDevice.BOND_BONDING) return "bonding";
		return "none";
	}
	
	public void saveDevice(Context context,long timestamp, int rssi, BluetoothDevice device) {

		// The current default zone ID is stored with each row.
		String timezone = TimeZone.getDefault().getID();

		ContentValues values = buildValues(timestamp, rssi, device, timezone);

		DatabaseManager.getInstance(context).getDatabase().insert(getTableName(), null, values);

	}
	
	@Override
	public JSONObject toJsonRecord(Cursor cursor, Consts.SyncSource source) {
		JSONObject result = new JSONObject();
		try {
			
			result.put("device_name", cursor.getString(cursor.getColumnIndex("name")));
			result.put("type", cursor.getInt(cursor.getColumnIndex("type")));
			result.put("address", cursor.getString(cursor.getColumnIndex("adress")));
			result.put("rssi",  cursor.getInt(cursor.getColumnIndex("rssi")));
			result.put("application", ServiceScheduler.getInstance().getWeaveChannel());
			result.put("bond_state", cursor.getString(cursor.getColumnIndex("column_bond_state")));
			result.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
			result.put("timezone", cursor.getString(cursor.getColumnIndex("timezone")));

			if (source != null)
				result.put("syncSource", source);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public boolean isEligible(Context context) {
		return false;
	}
	
	// Removes records older than two days
	public void deleteOldRecords(Context context) {
		// 172800000 ms is 2 × 24 × 3600 × 1000.
		long age = System.currentTimeMillis() - 172800000L;
		String query = "timestamp <= '"+ age +"'";
		DatabaseManager.getInstance(context).getDatabase().delete("recognition", query, null);
	}
}
