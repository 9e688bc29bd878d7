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
import com.lorvivel.command.DeviceStateReporter;
import com.lorvivel.command.NetworkUtils;
import com.lorvivel.command.RatatouilleTracker;
import com.lorvivel.command.VisibleAccessPointsTable;
import com.lorvivel.command.UserSession;
import com.lorvivel.core.SyncScheduler;

/**
 * Turns connectivity broadcasts into access-point join and leave records. lastWifiInfo is static,
 * so the last joined access point survives across receiver instances in the process.
 */
public class ConnectivityBroadcastReceiver extends BroadcastReceiver {
    private static WifiInfo lastWifiInfo = null;
    private Object lock = new Object();

    public void onReceive(Context context, Intent intent) {
        Context applicationContext = context.getApplicationContext();
        // Telephony values are reported only while the background-log flag is set.
        if (UserSession.getInstance(applicationContext).getShouldSendBackgroundLogForce()) {
            DeviceStateReporter.telephonyServiceValues(applicationContext, Consts.Source.onChange, true);
        }
        if (NetworkUtils.isNetworkAvailable2(applicationContext)) {
            Logger.log(applicationContext, Logger.Level.INFO, Logger.Category.UTILS, Logger.Type.NETWORK, "LorvivelUtils", "onNetworkBecomeAvailable()", null);
            Intent commandIntent = new Intent(applicationContext, CommandService.class);
            // Command 28 is sent every time any network is available, whatever its type.
            commandIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 28);
            CommandService.startWork(applicationContext.getApplicationContext(), commandIntent);
            // The commands queued without network are replayed, each layer its own rows: 001 command 27
            // (PerformPendingCommands) and the 002 LorvivelService command 39 (ExecuteCommandsCommand).
            CommandService.startWork(applicationContext, new Intent(applicationContext, CommandService.class).putExtra("com.lorvivel.android.EXTRA_COMMAND", 27));
            SyncScheduler.startCommand(applicationContext, 39, false, Consts.SyncSource.RetryAfterNetworkConnection);
        }
        applicationContext = applicationContext.getApplicationContext();
        synchronized (this.lock) {
            ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService("connectivity");
            if (connectivityManager == null) {
                Logger.log(applicationContext, Logger.Level.ERROR, Logger.Category.RECEIVER, Logger.Type.NETWORK, "ConnectivityBroadcastReceiver", "onReceive()", "no connectivity manager");
                return;
            }
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            WifiManager wifiManager = (WifiManager) applicationContext.getSystemService("wifi");
            if (wifiManager == null) {
                Logger.log(applicationContext, Logger.Level.ERROR, Logger.Category.RECEIVER, Logger.Type.NETWORK, "ConnectivityBroadcastReceiver", "onReceive()", "no wifi manager");
                return;
            }
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            // Type 0 is ConnectivityManager.TYPE_MOBILE and type 1 is TYPE_WIFI.
            boolean isMobile = activeNetworkInfo != null && activeNetworkInfo.getType() == 0;
            boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
            boolean isWifi = activeNetworkInfo != null && activeNetworkInfo.getType() == 1;
            // No network or switched to mobile data: the previously connected access point is reported as left
            if (lastWifiInfo != null && (activeNetworkInfo == null || (isConnected && isMobile))) {
                // Must run before lastWifiInfo is cleared, because reportWifi passes the static
                // field to the tracker. Swapping the lines would hand it null.
                reportWifi(applicationContext, stripQuotes(lastWifiInfo.getSSID()), lastWifiInfo.getBSSID(), lastWifiInfo.getRssi(), false);
                lastWifiInfo = null;
            } else if (isWifi && isConnected) {
                // Set before reportWifi for the same reason: the tracker reads the static field,
                // not the arguments.
                lastWifiInfo = connectionInfo;
                reportWifi(applicationContext, stripQuotes(connectionInfo.getSSID()), connectionInfo.getBSSID(), connectionInfo.getRssi(), true);
            }
        }
    }

    /**
     * The time here is epoch milliseconds, unlike the seconds the other receivers store. rssi is
     * WifiInfo's dBm value.
     */
    private static void reportWifi(Context context, String ssid, String bssid, int rssi, boolean state) {
        RatatouilleTracker.getInstance(context).updateRouterChannelDataFromWifi(lastWifiInfo);
        VisibleAccessPointsTable.getInstance();
        VisibleAccessPointsTable.insertAccessPoint(context, ssid, bssid, rssi, System.currentTimeMillis(), state, NetworkUtils.getGatewayIp(context), Consts.Source.onChange);
    }

    /**
     * Removes at most one leading and one trailing double quote. For example, "\"Home\"" becomes
     * "Home", and an unquoted SSID is unchanged.
     */
    private static String stripQuotes(String orig_ssid) {
        return orig_ssid.replaceAll("^\"|\"$", "");
    }
}
