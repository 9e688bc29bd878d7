package com.lorvivel.android.database;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;

import com.lorvivel.command.DatabaseHelper;

import org.json.JSONObject;

/**
 * Keeps one row per BLE device read over GATT in the "bluetooth_devices" table: its name, type,
 * GATT details (services, manufacturer) as JSON and last RSSI, marked not yet synced whenever it
 * changes.
 */
public final class BleDeviceReporter {
    private static final String TABLE = "bluetooth_devices";
    private static BleDeviceReporter instance = null;

    public static BleDeviceReporter getInstance() {
        if (instance == null) {
            instance = new BleDeviceReporter();
        }
        return instance;
    }

    public final void reportDevice(Context context, BluetoothDevice device, JSONObject params) {
        ContentValues values = new ContentValues();
        values.put("name", device.getName());
        values.put("type", device.getType());
        values.put("column_json_bundle", params.toString());
        values.put("synced_with_server", "no");
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        // One row per address: an existing row is updated, otherwise one is added.
        if (db.update(TABLE, values, "adress = ?", new String[]{device.getAddress()}) == 0) {
            values.put("adress", device.getAddress());
            db.insert(TABLE, values);
        }
    }

    public final void reportRssi(Context context, BluetoothDevice device, int rssi) {
        ContentValues values = new ContentValues();
        values.put("rssi", rssi);
        values.put("synced_with_server", "no");
        DatabaseHelper.getInstance(context).update(TABLE, values, "adress = ?", new String[]{device.getAddress()});
    }
}
