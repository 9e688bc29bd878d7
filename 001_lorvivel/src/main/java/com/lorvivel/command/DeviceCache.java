/*
 * Keeps one process-wide instance backed by the private "cache" preferences. getInstance creates
 * it lazily under a lock, and the setter records a device name together with the current time.
 */
package com.lorvivel.command;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the last connected Bluetooth device and when it was recorded.
 */
public final class DeviceCache {

    private static DeviceCache instance = null;
    private SharedPreferences pm;
    private DeviceCache(Context context){
        pm = context.getSharedPreferences("cache",Context.MODE_PRIVATE);
    }

    public static synchronized DeviceCache getInstance(Context context){
        if (instance == null){
            // The application context is kept, so the singleton does not hold on to whatever
            // context was passed in.
            instance = new DeviceCache(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void setConnectedBluetoothDevice(String bluetoothName){
        // A null name is stored as a placeholder string, and commit writes synchronously.
        pm.edit()
                .putString("connected_bluetooth_device", bluetoothName == null ? "NULLENTRY" : bluetoothName)
                .putLong("connected_bluetooth_device_timestamp", System.currentTimeMillis())
                .commit();
    }
}
