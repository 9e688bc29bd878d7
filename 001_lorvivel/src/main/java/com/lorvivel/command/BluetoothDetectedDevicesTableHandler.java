package com.lorvivel.command;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.lorvivel.android.database.BaseTableHandler;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.consts.Consts.SyncSource;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton handler for the "bluetooth_detected_devices" table.
 */
public final class BluetoothDetectedDevicesTableHandler extends BaseTableHandler {

    private static BluetoothDetectedDevicesTableHandler instance = null;

    public static BluetoothDetectedDevicesTableHandler getInstance() {
        if (instance == null) {
            instance = new BluetoothDetectedDevicesTableHandler();
        }
        return instance;
    }

    @Override
    protected String getTableName() {
        return "bluetooth_detected_devices";
    }

    @Override
    protected final Priority getPriority() {
        return Priority.MEDIUM;
    }

    @SuppressLint("NewApi")
    public static ContentValues toContentValues(final Context context, final long timeStamp, final int rssi, final BluetoothDevice device,
                                                    String timezone) {
        final ContentValues contentValues = new ContentValues();
        // getType() exists from API 18. Older devices store 0, the value of DEVICE_TYPE_UNKNOWN.
        final int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? device.getType() : 0;

        String name = "UnKnown";
        String address = "UnKnown";
        int bondState = 0;
        // Without Bluetooth permission these getters throw SecurityException. Values read before
        // the throw are kept; the rest stay "UnKnown" or 0.
        try {
            name = device.getName();
            address = device.getAddress();
            bondState = device.getBondState();
        } catch (SecurityException se) {
            Logger.getInstance(context).log(Logger.Level.ERROR, Logger.Category.DATABASE,
                    "BluetoothDetectedDevicesTableHandler", "buildContentValues()", se);
        }
        contentValues.put("type", type);
        contentValues.put("name", name);
        // The column key is "adress"; cursorToJson reads the same key.
        contentValues.put("adress", address);

        // milliseconds to seconds
        contentValues.put("timestamp", timeStamp / 1000);
        contentValues.put("rssi", rssi);
        contentValues.put("timezone", timezone);
        final String bondStateStr;
        // Any other state, including 0 from a failed read, is stored as "none".
        if (bondState == BluetoothDevice.BOND_BONDED) {
            bondStateStr = "bonded";
        } else if (bondState == BluetoothDevice.BOND_BONDING) {
            bondStateStr = "bonding";
        } else {
            bondStateStr = "none";
        }
        contentValues.put("column_bond_state", bondStateStr);

        return contentValues;
    }

    @Override
    public JSONObject cursorToJson(final Cursor externalCursor, SyncSource syncSource) {
        final Cursor cursor = externalCursor;
        final JSONObject json = new JSONObject();

        try {
            json.put("device_name", cursor.getString(cursor.getColumnIndex("name")));
            json.put("type", cursor.getInt(cursor.getColumnIndex("type")));
            json.put("address", cursor.getString(cursor.getColumnIndex("adress")));
            json.put("rssi", cursor.getInt(cursor.getColumnIndex("rssi")));
            json.put("bond_state", cursor.getString(cursor.getColumnIndex("column_bond_state")));
            json.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
            json.put("timezone", cursor.getString(cursor.getColumnIndex("timezone")));
            if (syncSource != null) {
                // syncSource is added only when one is given.
                json.put("syncSource", syncSource);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Records one sighting of a device; timeStamp is in milliseconds.
     */
    public final long insertScan(final Context context, final long timeStamp, final int rssi, final BluetoothDevice device) {
        ContentValues values = toContentValues(context, timeStamp, rssi, device, TimeZone.getDefault().getID());
        return DatabaseHelper.getInstance(context).insert(getTableName(), values);
    }
}
