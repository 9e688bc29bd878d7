/*
 * A process-wide Wi-Fi scanner. startScan registers scanReceiver and asks WifiManager for a scan.
 * When the results broadcast arrives, the receiver timestamps it, requires StateAlertManager's
 * location check, and reads the results. It then unregisters itself, records the connected router
 * with EventTracker, and stores every result in VisibleAccessPointsTable with the current BSSID
 * and gateway. Finally it fires the saved PendingIntent and the listener. scanLock serializes
 * startScan against the receiver, since both touch scanInProgress, pendingIntent and the result
 * fields.
 */
package com.lorvivel.core;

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

import com.lorvivel.android.statealert.StateAlertManager;

import java.util.List;

public class WifiScanner {

    private Context context;
    private static WifiScanner instance;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    private long lastScanTime = 0;
    private List<ScanResult> scanResults;
    private ScanListener listener;
    private IntentFilter scanFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    private PendingIntent pendingIntent;
    private String bssid;
    
    /**
     * The first call creates the instance with that call's context. Contexts passed later are
     * ignored.
     */
    public static WifiScanner getInstance(Context context){

        if (instance == null){
            instance = new WifiScanner(context);
            
        }
        return instance;
    }
    
	public boolean hasScanned() {
		// lastScanTime stays 0 until the receiver handles a results broadcast, so any positive
		// value means at least one was seen.
		return lastScanTime > 0;
	}
    
	private Boolean scanInProgress = false;
	private final Object scanLock = new Object();

    private WifiScanner(Context context) {
        // Keeps only the application context, because the singleton outlives any single component.
        this.context = context.getApplicationContext();
        wifiManager = (WifiManager)this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void startScan(PendingIntent pendingIntent) {
        synchronized (scanLock) {
            // The && binds before the ||. A scan is tried when Wi-Fi is on, or on API 18 and up
            // when scan-always mode allows scanning with Wi-Fi off.
            if (wifiManager.isWifiEnabled()
                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && wifiManager.isScanAlwaysAvailable())
            {
                FileLogger.getInstance(context).logMessage("Info", "VisibleAccessPoints start scan...");

                // The receiver is registered before the scan request, so a results broadcast
                // arriving quickly is still caught.
                context.registerReceiver(scanReceiver, scanFilter);
                if (wifiManager.startScan()) {
                    scanInProgress = true;
                    // The PendingIntent is stored only when WifiManager accepts the request. A
                    // rejected scan leaves the previous intent in place.
                    this.pendingIntent = pendingIntent;
                }
            }
        }
    }

    public List<ScanResult> getScanResults() {
		// Null until the first read succeeds. After that it holds the list from the most recent
		// broadcast.
		return scanResults;
    }

    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                synchronized (scanLock)   {
                    // The timestamp is set before the permission check, so hasScanned and
                    // getLastScanTime advance even when results are not read. In that case the
                    // early return keeps the receiver registered.
                    lastScanTime = System.currentTimeMillis();
                    if (!StateAlertManager.getInstance().handleLocationRequest(WifiScanner.this.context)) {
                        FileLogger.getInstance(WifiScanner.this.context).logMessage("Info", "No location permissions, can't get scan results");
                        return;
                    }

                    try {
                        scanResults = wifiManager.getScanResults();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    // Only a non-null list completes the cycle. Unregistering here means the next
                    // scan must register the receiver again in startScan.
                    if (scanResults != null) {
                        FileLogger.getInstance(WifiScanner.this.context).logMessage("Info", "VisibleAccessPoints scan result received [" + scanResults.size() + "]");
                        WifiScanner.this.context.unregisterReceiver(this);
                        scanInProgress = false;

                        NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        if (wifiNetwork != null && wifiNetwork.isConnectedOrConnecting()) {
                            WifiInfo wi = wifiManager.getConnectionInfo();
                            setBssid(wi.getBSSID());
							// The BSSID is stored first so getBssid below returns it. The SSID is
							// stripped of quotes as in NetworkUtils, and the time is passed in
							// seconds: for example, 12,345 ms becomes 12.
							RouterData routerData = new RouterData(wi.getBSSID(), true, wi.getSSID().replace("&quot;", "").replace("\"", ""), lastScanTime / 1000);
							EventTracker.getInstance(context).handleRouterConnectionUpdate(routerData);
                        }else{
                            setBssid(null);

                        }

						// The gateway is looked up once per batch, and every row gets the same
						// gateway, scan time and BSSID. The BSSID is null when Wi-Fi was not
						// connected.
						String gateway = NetworkUtils.getGatewayIp(WifiScanner.this.context);
						for (ScanResult scanResult : scanResults) {
							VisibleAccessPointsTable.getInstance().insertScanResult(WifiScanner.this.context, scanResult, lastScanTime, getBssid(), gateway);
						}

                        // The saved PendingIntent fires before the listener is told the scan is
                        // complete.
                        sendPendingIntent();
                        if(listener!=null) {
                            listener.onScanComplete();
                        }
                    }
                }
            }
        }
    };

    protected void sendPendingIntent() {
        // Does nothing without a saved intent. A cancelled intent is only printed.
        if(pendingIntent!=null){
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public long getLastScanTime(){
        return lastScanTime;
    }

    /**
     * Callback for a finished scan. It runs under scanLock after results are stored and the
     * PendingIntent is sent.
     */
    public interface ScanListener{
        public void onScanComplete();
    }

}
