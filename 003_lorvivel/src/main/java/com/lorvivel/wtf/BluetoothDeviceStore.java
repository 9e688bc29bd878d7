package com.lorvivel.wtf;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorvivel.command.CipherFactory;
import com.lorvivel.command.SettingsStore;
import com.lorvivel.command.StringCipher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The store of the 003 background workers: the SDK's preferences (SettingsStore's), and the
 * key-store cipher that UserSession keeps its secrets with, for values stored encrypted.
 */
public class BluetoothDeviceStore {

    private static BluetoothDeviceStore instance;

    public final SharedPreferences preferences;
    public final StringCipher encoder;

    private BluetoothDeviceStore(Context context) {
        preferences = SettingsStore.getInstance(context).getPreferences();
        encoder = CipherFactory.create(context.getApplicationContext(), "p_values");
    }

    public static synchronized BluetoothDeviceStore getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothDeviceStore(context.getApplicationContext());
        }
        return instance;
    }

    /** The macs of the Bluetooth devices the phone connected to (BluetoothBroadcastReceiverWork). */
    public List<String> getDevices() {
        return new ArrayList<>(preferences.getStringSet("KEY_BT_CONNECTED_DEVICES", new HashSet<String>()));
    }

    public void addDevice(String mac) {
        Set<String> devices = new HashSet<>(getDevices());
        devices.add(mac);
        preferences.edit().putStringSet("KEY_BT_CONNECTED_DEVICES", devices).apply();
    }
}
