package com.lorvivel.command;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.android.utils.Logger;

import java.util.List;

/**
 * Process-wide instance holding the latest scan results, the BSSID and the PendingIntent to fire
 * after a scan is processed.
 */
public final class WifiScanner {
    private static WifiScanner instance;
    Context context;
    WifiManager wifiManager;
    ConnectivityManager connectivityManager;
    private IntentFilter scanFilter;
    long lastScanTime = 0;
    Boolean scanning = false;
    private final Object scanLock = new Object();
    List<ScanResult> scanResults;
    String bssid;
    PendingIntent pendingIntent;

    public static WifiScanner getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new WifiScanner(context);
        }
        return instance;
    }

    private WifiScanner(Context context)
    {
        scanFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // The application context is kept so the long-lived instance does not hold an Activity.
        this.context = context.getApplicationContext();
        wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public final void startScan2(PendingIntent pendingIntent)
    {
        synchronized(scanLock)
        {
            // 4.3 or above can start scan even when WiFi is disabled!
            if (wifiManager.isWifiEnabled() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && wifiManager.isScanAlwaysAvailable()))
            {
                Logger.log(context, Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN, "WifiScanner", "startScan()", null);
                // The receiver is registered before startScan so the results broadcast cannot
                // arrive unheard.
                context.registerReceiver(scanReceiver, scanFilter);
                if (wifiManager.startScan() == true)
                {
                    // The PendingIntent is replaced only when the scan actually started; otherwise
                    // the previous one stays.
                    scanning = true;
                    this.pendingIntent = pendingIntent;
                }
            }
        }
    }


    BroadcastReceiver scanReceiver = new BroadcastReceiver()
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
            {
                synchronized (scanLock)
                {
                    // The timestamp is taken when the results arrive and is shared by every result
                    // saved below.
                    lastScanTime = System.currentTimeMillis();
                    // Handle location permission
                    StateAlertManager stateAlertManager = StateAlertManager.getInstance();
                    boolean isLocationPermittedByGooglePlay = stateAlertManager.handleLocationRequest(WifiScanner.this.context);
                    if (!isLocationPermittedByGooglePlay)
                    {
                        Logger.log(WifiScanner.this.context, Logger.Level.WARNING, Logger.Category.RECEIVER, Logger.Type.SCAN, "WifiScanner", "onReceive()", "No location permissions, can't get scan results");
                        // Returning here, or on an error or null results, leaves the receiver
                        // registered and scanning unchanged, so a later results broadcast is
                        // processed again.
                        return;
                    }
                    // First get the scan results
                    try
                    {
                        scanResults = wifiManager.getScanResults();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        return;
                    }

                    // Scan results may be null
                    if (scanResults == null)
                    {
                        return;
                    }

                    Logger.log(WifiScanner.this.context, Logger.Level.DEBUG, Logger.Category.RECEIVER, Logger.Type.SCAN, "WifiScanner", "onReceive()", "VisibleAccessPoints scan result received " + scanResults.size());

                    // The receiver is unregistered only once usable results are in hand.
                    WifiScanner.this.context.unregisterReceiver(scanReceiver);
                    scanning = false;
                    // Get connectionInfo
                    NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    String ssid = "";
                    // BSSID and SSID come from the current connection only while Wi-Fi is
                    // connected or connecting. Otherwise bssid is null and ssid is "".
                    if (wifiInfo != null && wifiInfo.isConnectedOrConnecting() && wifiManager.getConnectionInfo() != null)
                    {
                        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                        bssid = connectionInfo.getBSSID();
                        ssid = connectionInfo.getSSID();
                        // context here is the onReceive parameter, not the WifiScanner field.
                        RatatouilleTracker.getInstance(context).updateRouterChannelDataFromWifi(connectionInfo);
                    }
                    else
                    {
                        bssid = null;
                    }
                    String gatewayIp = NetworkUtils.getGatewayIp(WifiScanner.this.context);

                    for (ScanResult scanResult : scanResults)
                    {
                        // Record each visible access point
                        VisibleAccessPointsTable.getInstance().saveScanResult(WifiScanner.this.context, scanResult, lastScanTime, bssid, ssid, gatewayIp, Consts.Source.continuous);

                    }

                    // Sent after all results are saved. The field is not cleared, so a later
                    // processed broadcast sends it again. A cancelled intent is only printed.
                    if (WifiScanner.this.pendingIntent != null)
                    {
                        try
                        {
                            WifiScanner.this.pendingIntent.send();
                        }
                        catch (PendingIntent.CanceledException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };


}
