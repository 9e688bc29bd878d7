package com.lorvivel.android.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.Node2;
import com.lorvivel.command.NetworkUtils;
import com.lorvivel.standalonesdk.BuildConfig;

/**
 * The 003 name of the device and connectivity helpers: hands on to the program's NetworkUtils.
 */
public class DeviceUtils {

    public static Consts.SyncSource getSyncSource(Intent intent) {
        return NetworkUtils.getSyncSource(intent);
    }

    public static String getNodeType(Node2 node) {
        return com.lorvivel.core.NetworkUtils.getEntityType(node);
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isNetworkAvailable2(context);
    }

    public static boolean isBleSupported(Context context) {
        return NetworkUtils.isBluetoothLeSupported(context);
    }

    public static boolean isBluetoothEnabled() {
        return NetworkUtils.isBluetoothEnabled();
    }

    public static boolean isCharging(Context context) {
        return NetworkUtils.isPluggedIn(context);
    }

    public static boolean isWifiConnected(Context context) {
        return NetworkUtils.isConnectedToRouter2(context);
    }

    public static String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Turns the Bluetooth radio on after the user agreed to it.
     */
    public static void enableBluetoothLe(Activity activity) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            adapter.enable();
        }
    }
}
