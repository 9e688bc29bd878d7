package com.lorvivel.core.data.collectors.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.service.CommandService;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.wtf.AccessPointsLoggingTableHandler;
import com.lorvivel.wtf.AppStateUtils;
import com.lorvivel.wtf.CommandExecutor;
import com.lorvivel.wtf.ConfigManager;
import com.lorvivel.wtf.DeviceStateLogger;

/**
 * On each connectivity broadcast: logs device state, sends command 28 to CommandService when
 * connected, and records Wi-Fi connect and disconnect events per access point.
 */
public class ConnectivityBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static so the last Wi-Fi connection outlives the receiver instance; it is the only record of
     * which access point to report as disconnected.
     */
    private static WifiInfo lastWifiInfo = null;
    private Object lock = new Object();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConfigManager.getInstance(context).isEnabled()) {
            // disabled
            return;
        }

        // All later calls use the application context instead of the receiver's context.
        context = context.getApplicationContext();

        ConfigManager configManager = ConfigManager.getInstance(context);

        if (configManager.shouldLogNetworkChanges()) {
            DeviceStateLogger.logState(context, Consts.Source.onChange, true);
        }

        if (AppStateUtils.isConnected(context)) {
            Logger.log(context, Logger.Level.INFO, Logger.Category.UTILS, Logger.Type.NETWORK, "LorvivelUtils", "onNetworkBecomeAvailable()", null);
            Intent loggerIntent = new Intent(context, CommandService.class);
            loggerIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 28);
            CommandExecutor.execute(context.getApplicationContext(), loggerIntent);
        }

        context = context.getApplicationContext();

        synchronized (lock) {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager == null) {
                Logger.log(context, Logger.Level.ERROR, Logger.Category.RECEIVER, Logger.Type.NETWORK, "ConnectivityBroadcastReceiver", "onReceive()", "no connectivity manager");
                return;
            }

            NetworkInfo mNetworkInfo = connManager.getActiveNetworkInfo();

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                Logger.log(context, Logger.Level.ERROR, Logger.Category.RECEIVER, Logger.Type.NETWORK, "ConnectivityBroadcastReceiver", "onReceive()", "no wifi manager");
                return;
            }

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // With no active network all three flags are false.
            boolean isMobile = mNetworkInfo != null && mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
            boolean isConnected = mNetworkInfo != null && mNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
            boolean isWifi = mNetworkInfo != null && mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;

            // check lastWifi for disconnection
            if (lastWifiInfo != null && (mNetworkInfo == null || isConnected && isMobile)) {
                // no active network, or connected over a mobile network

                recordWifi(context, stripQuotes(lastWifiInfo.getSSID()), lastWifiInfo.getBSSID(), lastWifiInfo.getRssi(), false);
                // Cleared so the disconnect is recorded once; a later mobile broadcast finds it
                // null and records nothing.
                lastWifiInfo = null;

            } else if (isWifi && isConnected) {
                // set and record that we are now on Wi-Fi

                lastWifiInfo = wifiInfo;

                // The BSSID goes into the mac parameter of recordWifi.
                recordWifi(context, stripQuotes(wifiInfo.getSSID()), wifiInfo.getBSSID(), wifiInfo.getRssi(), true);
            }
        }
    }

    /**
     * The timestamp is taken here in epoch milliseconds, unlike the second-based timestamps of the
     * Bluetooth rows.
     */
    private static void recordWifi(Context context, String ssid, String mac, int rssi, boolean connected) {
        AccessPointsLoggingTableHandler.getInstance().logAccessPoint(context, ssid, mac, rssi, System.currentTimeMillis(), connected, AppStateUtils.getNetworkType(context), Consts.Source.onChange);
    }

    /**
     * Removes one leading and one trailing double quote, which WifiInfo.getSSID adds around UTF-8
     * names, e.g. "\"Home\"" becomes "Home".
     */
    private static String stripQuotes(String s) {
        return s.replaceAll("^\"|\"$", "");
    }

}
