/*
 * Keeps the last connected Bluetooth device address in a private preferences file named "cache",
 * together with the wall-clock time it was saved. It hands the address back only if it was saved
 * during the current boot. One shared instance is built from the application context, and it
 * synchronizes both the save and the read. A null address is stored as the marker "NULLENTRY", so
 * "saved as null" reads back as a CachedDevice with a null id, while "nothing valid saved" reads
 * back as null.
 */
package com.lorvivel.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

public class BluetoothDeviceCache {

    private static BluetoothDeviceCache instance;
    private SharedPreferences prefs;

    private BluetoothDeviceCache(Context context ) {
        prefs = context.getSharedPreferences("cache", Context.MODE_PRIVATE);
    }

    public static synchronized BluetoothDeviceCache getInstance(Context context) {
        if (instance == null) {
            instance = new  BluetoothDeviceCache(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void saveConnectedDevice(String deviceAddress) {
        if (deviceAddress == null) {
            deviceAddress = "NULLENTRY";
        }

        // commit writes synchronously, so a getConnectedDevice call made right after this sees the
        // new values.
        prefs.edit()
            .putString("connected_bluetooth_device", deviceAddress)
            .putLong("connected_bluetooth_device_timestamp", System.currentTimeMillis())
            .commit();
    }

    public synchronized CachedDevice getConnectedDevice() {
        String deviceAddress = prefs.getString("connected_bluetooth_device", null);
        // A missing timestamp defaults to Long.MAX_VALUE, which would pass the boot check, but a
        // missing address already returns null.
        long timestamp= prefs.getLong("connected_bluetooth_device_timestamp", Long.MAX_VALUE);

        // Check timestamp should be valid
        long currentBootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        if (deviceAddress == null || timestamp < currentBootTime) {
            return null;
        }

        if ("NULLENTRY".equals(deviceAddress)) {
            deviceAddress = null;
        }

        return new CachedDevice(deviceAddress);
    }

    public class CachedDevice {
        private final String deviceId;
        public CachedDevice(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getDeviceId() {
            return deviceId;
        }
    }
}
