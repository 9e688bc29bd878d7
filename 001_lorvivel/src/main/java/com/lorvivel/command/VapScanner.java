/*
 * Runs one Wi-Fi access point scan at a time for any number of waiting callers and records its
 * outcome. scan2 decides whether to scan based on login, a scan in progress, a forced request and
 * the 15-minute interval. It then registers scanResultsReceiver, starts the scan and arms a
 * 10-second timeout on its own HandlerThread. The receiver saves results to
 * VisibleAccessPointsTable, the tracker and an encrypted preference, then calls stopScan;
 * otherwise the timeout does. stopScan resets scanState and completes every queued callback once,
 * while each SystemMonitor record is closed at most once under monitorLock.
 */
package com.lorvivel.command;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.monitoring.MonitorAction;
import com.lorvivel.core.monitoring.SystemMonitor;
import com.lorvivel.ratatouille.channels.RatatouilleChannelName;
import com.lorvivel.ratatouille.channels.RouterChannelData;
import com.lorvivel.ratatouille.channels.VisibleAccessPointsChannelData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VapScanner
{
    private static VapScanner instance;
    /**
     * Guards monitor, which the receiver, scan2 and the two monitor helpers all read and replace.
     */
    final Object monitorLock;
    /**
     * The SystemMonitor record of the current attempt; set to null once it has succeeded or
     * failed, so each record is reported at most once.
     */
    SystemMonitor monitor;
    /**
     * Runs only the scan timeout, on scanThread's looper or on the main looper if that was
     * unavailable.
     */
    private Handler handler;
    /**
     * Held by scan() and stopScan(); callbacks are completed outside it.
     */
    private final Object stateLock;
    /**
     * A new HandlerThread for each started scan, quit by stopScan.
     */
    private HandlerThread scanThread;
    /**
     * 0 when idle, 1 from a successful startScan until stopScan.
     */
    private int scanState;
    /**
     * Callers waiting on the current scan; stopScan completes each once, while a rejected or
     * failed scan in scan2 clears them without calling onComplete.
     */
    private ArrayList<SimpleCallback> callbacks;
    /**
     * Created on the first scan2 call and used to encrypt and decrypt the stored last scan result.
     */
    StringCipher cipher;
    /**
     * Registered only while a scan is in progress; every broadcast it receives ends with stopScan,
     * whatever the outcome.
     */
    private BroadcastReceiver scanResultsReceiver;
    
    private VapScanner() {
        this.monitorLock = new Object();
        this.stateLock = new Object();
        this.scanState = 0;
        this.callbacks = new ArrayList<SimpleCallback>();
        this.cipher = null;
        this.scanResultsReceiver = new BroadcastReceiver() {
            public final void onReceive(final Context context, final Intent intent) {
                final Context applicationContext = context.getApplicationContext();
                if ("android.net.wifi.SCAN_RESULTS".equals(intent.getAction())) {
                    final WifiManager wifiManager = (WifiManager)applicationContext.getSystemService("wifi");
                    final boolean permissionGranted = VapScanner.this.isPermissionGranted(context);
                    // Without a WifiManager or location permission nothing is stored and the
                    // monitor stays open; stopScan still runs below.
                    if (wifiManager == null || !permissionGranted) {
                        Logger.log(applicationContext, Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.SCAN, "VapScanner", "mWifiScanResultsReceiver:onReceive()", "wifi manager is null");
                    }
                    else {
                        try {
                            final List<ScanResult> scanResults = wifiManager.getScanResults();
                            // An empty result list skips all saving and leaves the monitor open.
                            if (scanResults != null && scanResults.size() > 0) {
                                RatatouilleTracker.getInstance(context.getApplicationContext()).updateVisibleAccessPointsChannelData(scanResults);
                                // Stay empty when getConnectionInfo returns null; getBSSID may
                                // still yield null, which the stored copy below replaces with an
                                // empty string.
                                String bssid = "";
                                String ssid = "";
                                final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                                if (connectionInfo != null) {
                                    bssid = connectionInfo.getBSSID();
                                    ssid = connectionInfo.getSSID();
                                }
                                // When NetworkUtils.isOreoAndSdkTarget26 holds, the router
                                // remembered in the state_monitor_string preference is compared
                                // with the current connection by BSSID or by SSID.
                                if (NetworkUtils.isOreoAndSdkTarget26(applicationContext)) {
                                    final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
                                    final String stateJson = defaultSharedPreferences.getString("state_monitor_string", "");
                                    final DeviceState deviceState = (!TextUtils.isEmpty(stateJson)) ? DeviceState.fromJson(stateJson) : null;
                                    if (deviceState != null) {
                                        final String lastKnownWifiBSSID = deviceState.lastKnownWifiBSSID;
                                        final String lastKnownWifiSSID = deviceState.lastKnownWifiSSID;
                                        if (!TextUtils.isEmpty(lastKnownWifiBSSID) || !TextUtils.isEmpty(lastKnownWifiSSID)) {
                                            final boolean stillConnected = lastKnownWifiBSSID.equals(bssid) || lastKnownWifiSSID.equals(ssid);
                                            // The last known router is no longer connected: record it and clear it
                                            if (!stillConnected) {
                                                RatatouilleTracker.getInstance(applicationContext).updateRouterChannelDataFromValues(lastKnownWifiBSSID, lastKnownWifiSSID, deviceState.lastKnownWifiRssi);
                                                VisibleAccessPointsTable.getInstance();
                                                // replaceAll strips one leading and one trailing
                                                // double quote, so a quoted SSID such as "Home" is
                                                // stored as Home.
                                                VisibleAccessPointsTable.insertAccessPoint(applicationContext, lastKnownWifiSSID.replaceAll("^\"|\"$", ""), lastKnownWifiBSSID, deviceState.lastKnownWifiRssi, System.currentTimeMillis(), false, NetworkUtils.getGatewayIp(applicationContext), Consts.Source.onChange);
                                                // Clearing the remembered router and saving the
                                                // state back means the same disconnection is
                                                // recorded only once.
                                                deviceState.lastKnownWifiBSSID = "";
                                                deviceState.lastKnownWifiSSID = "";
                                                deviceState.lastKnownWifiRssi = -1;
                                                defaultSharedPreferences.edit().putString("state_monitor_string", deviceState.toJson()).apply();
                                            }
                                        }
                                    }
                                }
                                // All rows from one scan share a single timestamp.
                                final long currentTimeMillis = System.currentTimeMillis();
                                for (int i = 0; i < scanResults.size(); ++i) {
                                    VisibleAccessPointsTable.getInstance();
                                    VisibleAccessPointsTable.saveScanResult(applicationContext, scanResults.get(i), currentTimeMillis, bssid, ssid, NetworkUtils.getGatewayIp(context), Consts.Source.continuous);
                                }
                                // Store the latest scan, encrypted, for forced scans and router change checks
                                String currentBssid = bssid;
                                if (scanResults != null && scanResults.size() > 0) {
                                    // A null BSSID is stored as an empty string so current_bssid
                                    // is always a string.
                                    if (currentBssid == null) {
                                        currentBssid = "";
                                    }
                                    final JSONObject jsonObject = new JSONObject();
                                    try {
                                        // Stored shape: timestamp in milliseconds, current_bssid,
                                        // and last_scan_result as an array of bssid, ssid and
                                        // level; if a put fails, whatever was added so far is
                                        // still saved.
                                        jsonObject.put("timestamp", System.currentTimeMillis());
                                        jsonObject.put("current_bssid", currentBssid);
                                        final JSONArray jsonArray = new JSONArray();
                                        for (final ScanResult scanResult : scanResults) {
                                            final JSONObject jsonObject2 = new JSONObject();
                                            jsonObject2.put("bssid", scanResult.BSSID);
                                            jsonObject2.put("ssid", scanResult.SSID);
                                            jsonObject2.put("level", scanResult.level);
                                            jsonArray.put(jsonObject2);
                                        }
                                        jsonObject.put("last_scan_result", jsonArray);
                                    }
                                    catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }
                                    final SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("com.lorvivel.vap_prefs", 0);
                                    // Readers treat a stored string containing "timestamp" as
                                    // plain JSON and decrypt anything else.
                                    final String encrypted = VapScanner.this.cipher.encrypt(jsonObject.toString());
                                    sharedPreferences.edit().putString("KEY_LAST_VAP_SCAN_RESULT", encrypted).apply();
                                }
                                synchronized (VapScanner.this.monitorLock) {
                                    if (VapScanner.this.monitor != null) {
                                        // Success closes the monitor and clears it, so no later
                                        // failure report in this cycle changes it.
                                        VapScanner.this.monitor.succeed(applicationContext, SystemMonitor.Info.COMPLETE);
                                        VapScanner.this.monitor = null;
                                    }
                                }
                            }
                        }
                        catch (SecurityException ex) {
                            Logger.getInstance(applicationContext).log(Logger.Level.ERROR, Logger.Category.RECEIVER, "VapScanner", "mWifiScanResultsReceiver.onReceiver()", ex);
                        }
                    }
                }
                // Runs for every broadcast, so the scan ends and callbacks fire even when the
                // results could not be read.
                VapScanner.this.stopScan(applicationContext);
            }
        };
        // Opens the monitor record for the first attempt.
        this.initMonitor();
    }
    
    /**
     * Created lazily under the class lock, so all callers share one instance.
     */
    public static synchronized VapScanner getInstance() {
        if (VapScanner.instance == null) {
            VapScanner.instance = new VapScanner();
        }
        return VapScanner.instance;
    }
    
    /**
     * Returns true when a scan was started, or when one is already running and the callback was
     * queued to it; false when scanning was refused or could not start. Everything runs under
     * stateLock, so checks and state changes cannot interleave with stopScan.
     */
    public final boolean scan2(final Context context, final boolean force, final SimpleCallback simpleCallback) {
        synchronized (this.stateLock) {
            final Context applicationContext = context.getApplicationContext();
            if (this.cipher == null) {
                this.cipher = CipherFactory.create(applicationContext, "vapAlias");
            }
            // Timeout action that ends the scan if no results broadcast has done so first.
            final Runnable runnable = new Runnable() {
                @Override
                public final void run() {
                    VapScanner.this.stopScan(applicationContext);
                }
            };
            // Opens a new monitor record only when the previous one was closed.
            this.initMonitor();
            final WifiManager wifiManager = (WifiManager)applicationContext.getSystemService("wifi");
            // Returns before the callback is queued, so it is never called.
            if (wifiManager == null) {
                Logger.log(applicationContext, Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.SCAN, "VapScanner", "scan()", "WiFi unavailable");
                this.reportMonitorInfo(applicationContext, SystemMonitor.Info.WIFI_DISABLED);
                return false;
            }
            this.callbacks.add(simpleCallback);
            // Joining a scan in progress: the callback will be completed by that scan's stopScan.
            if (this.scanState == 1) {
                return true;
            }
            final boolean shouldScan;
            // Checks run in this order: logged-out user, scan in progress, forced request, then
            // the interval. A forced request bypasses the 15-minute interval and is refused only
            // when wasRecentlyScanned holds.
            if (TextUtils.isEmpty(UserSession.getInstance(applicationContext).getAccessToken())) {
                Logger.log(applicationContext, Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.SCAN, "VapScanner", "shouldScan()", "User logged out");
                this.reportMonitorInfo(applicationContext, SystemMonitor.Info.NOT_LOGGED_IN);
                shouldScan = false;
            }
            else if (this.scanState == 1) {
                Logger.log(applicationContext, Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN, "VapScanner", "shouldScan()", "Already scanning");
                synchronized (this.monitorLock) {
                    if (this.monitor != null) {
                        this.monitor.addExtInfo(applicationContext, SystemMonitor.ActionType.WIFI, SystemMonitor.Info.IN_PROCESS);
                    }
                }
                shouldScan = false;
            }
            else if (force) {
                if (this.wasRecentlyScanned(applicationContext)) {
                    Logger.log(applicationContext, Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN, "VapScanner", "shouldScan()", "force scan rejected - no change in router connection");
                    shouldScan = false;
                }
                else {
                    Logger.log(applicationContext, Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN, "VapScanner", "shouldScan()", "force scan");
                    shouldScan = true;
                }
            }
            else if (!TimestampPrefs.isStale(applicationContext, "KEY_LAST_AP_SCAN", TimeUnit.MINUTES.toMillis(15L))) {
                Logger.log(applicationContext, Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN, "VapScanner", "shouldScan()", "Delay between scans");
                this.reportMonitorInfo(applicationContext, SystemMonitor.Info.DC_INTERVAL);
                shouldScan = false;
            }
            else {
                shouldScan = true;
            }
            if (!shouldScan) {
                // A rejected forced scan still reports the last stored scan result
                if (force) {
                    final Context applicationContext2 = context.getApplicationContext();
                    final SharedPreferences sharedPreferences = applicationContext2.getSharedPreferences("com.lorvivel.vap_prefs", 0);
                    final String stored = sharedPreferences.getString("KEY_LAST_VAP_SCAN_RESULT", null);
                    if (!TextUtils.isEmpty(stored)) {
                        String json = stored;
                        // Only strings without "timestamp" are decrypted, matching how the
                        // receiver stores them.
                        if (!stored.contains("timestamp")) {
                            json = this.cipher.decrypt(stored);
                        }
                        try {
                            final JSONArray jsonArray = new JSONObject(json).getJSONArray("last_scan_result");
                            if (jsonArray != null) {
                                final int length = jsonArray.length();
                                if (length > 0) {
                                    JSONObject jsonObject;
                                    String routerBssid;
                                    String routerSsid;
                                    boolean connected;
                                    final ArrayList<RouterChannelData> list = new ArrayList<RouterChannelData>();
                                    final String wifiBssid = NetworkUtils.getWifiBssid(applicationContext2);
                                    // Timestamps sent to the tracker are in seconds, unlike the
                                    // milliseconds stored in the preference.
                                    final long timestamp = System.currentTimeMillis() / 1000L;
                                    for (int i = 0; i < length; ++i) {
                                        jsonObject = jsonArray.getJSONObject(i);
                                        routerBssid = NetworkUtils.stripQuotes(jsonObject.getString("bssid"));
                                        routerSsid = NetworkUtils.stripQuotes(jsonObject.getString("ssid"));
                                        // An entry counts as connected only when its unquoted
                                        // BSSID equals the current Wi-Fi BSSID; with three stored
                                        // entries and one match, exactly one RouterChannelData is
                                        // marked connected.
                                        if (routerBssid != null && wifiBssid != null && routerBssid.equals(wifiBssid)) {
                                            connected = true;
                                        }
                                        else {
                                            connected = false;
                                        }
                                        list.add(new RouterChannelData(routerBssid, routerSsid, connected, jsonObject.getInt("level"), timestamp));
                                    }
                                    final VisibleAccessPointsChannelData data = new VisibleAccessPointsChannelData(list, System.currentTimeMillis() / 1000L);
                                    final RatatouilleTracker tracker = RatatouilleTracker.getInstance(applicationContext2.getApplicationContext());
                                    // Without a Ratatouille instance on the tracker the replay is
                                    // logged and dropped.
                                    if (tracker.ratatouille != null) {
                                        tracker.ratatouille.updateChannelData(RatatouilleChannelName.VisibleAccessPoints, data, null);
                                    }
                                    else {
                                        Logger.log(tracker.context.getApplicationContext(), Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.RAT, "Tracker", "updateVisibleAccessPointsChannelData()", "Ratatouille instance is null, cannot perform action");
                                    }
                                }
                            }
                        }
                        catch (JSONException ex) {
                            Logger.logThrowable(applicationContext2, Logger.Level.ERROR, Logger.Category.DEFAULT, "VapScanner", "sendLastScanDataToRatatouille()", ex);
                        }
                    }
                }
                // Rejected callers are dropped without onComplete, and false tells the caller no
                // scan is pending.
                this.callbacks.clear();
                return false;
            }
            // Registered before startScan so a results broadcast arriving immediately still
            // reaches the receiver.
            applicationContext.registerReceiver(this.scanResultsReceiver, new IntentFilter("android.net.wifi.SCAN_RESULTS"));
            boolean startScan = false;
            final boolean permissionGranted = this.isPermissionGranted(applicationContext);
            if (permissionGranted) {
                startScan = wifiManager.startScan();
            }
            // A refused or unpermitted start fails the monitor with NONE or
            // NO_LOCATION_PERMISSION, removes the receiver and drops the callbacks; the caught
            // IllegalArgumentException covers a receiver that is not registered.
            if (!startScan) {
                if (permissionGranted) {
                    this.reportMonitorInfo(applicationContext, SystemMonitor.Info.NONE);
                }
                else {
                    this.reportMonitorInfo(applicationContext, SystemMonitor.Info.NO_LOCATION_PERMISSION);
                }
                try {
                    applicationContext.unregisterReceiver(this.scanResultsReceiver);
                }
                catch (IllegalArgumentException ex2) {
                    Logger.logThrowable(applicationContext, Logger.Level.ERROR, Logger.Category.RECEIVER, "VapScanner", "scan()", ex2);
                }
                this.callbacks.clear();
            }
            else {
                // Set before returning, so any scan2 call made before stopScan joins this scan
                // instead of starting another.
                this.scanState = 1;
                this.scanThread = new HandlerThread("VapScannerHandlerThread");
                this.scanThread.start();
                Looper looper;
                if ((looper = this.scanThread.getLooper()) == null) {
                    looper = context.getMainLooper();
                }
                this.handler = new Handler(looper);
                // Stop waiting for results after a timeout
                this.handler.postDelayed(runnable, TimeUnit.SECONDS.toMillis(10L));
                // Recorded only when a scan actually starts.
                UserSession.getInstance(applicationContext).setLongValue("KEY_LAST_AP_SCAN", System.currentTimeMillis());
            }
            return startScan;
        }
    }
    
    /**
     * A second call finds scanState 0 and no callbacks, so it only quits the thread again.
     * Callbacks are copied out under stateLock and completed afterward in the order they were
     * added, skipping null entries.
     */
    public final void stopScan(final Context context) {
        final ArrayList<SimpleCallback> pending = new ArrayList<SimpleCallback>();
        synchronized (this.stateLock) {
        Logger.log(context, Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN, "VapScanner", "stopScan()", "State: " + this.scanState);
        // Unregistering happens only while scanning; any error, such as a receiver already
        // removed, is printed and ignored.
        if (this.scanState != 0) {
            try {
                context.getApplicationContext().unregisterReceiver(this.scanResultsReceiver);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        this.scanState = 0;
        if (this.callbacks != null && !this.callbacks.isEmpty()) {
            pending.addAll(this.callbacks);
            this.callbacks.clear();
        }
        if (this.scanThread != null) {
            // quitSafely, from API 18, and quit both discard the not-yet-due timeout message, so a
            // finished scan's timeout does not run stopScan again.
            if (Build.VERSION.SDK_INT >= 18) {
                this.scanThread.quitSafely();
            }
            else {
                this.scanThread.quit();
            }
        }
        }
        for (int i = 0; i < pending.size(); ++i) {
            final SimpleCallback simpleCallback = pending.get(i);
            if (simpleCallback != null) {
                simpleCallback.onComplete();
            }
        }
    }
    
    /**
     * Returns whatever StateAlertManager.handleLocationRequest reports, logging a warning when it
     * is false.
     */
    final boolean isPermissionGranted(final Context context) {
        if (!StateAlertManager.getInstance().handleLocationRequest(context)) {
            Logger.log(context, Logger.Level.WARNING, Logger.Category.SERVICE, Logger.Type.SCAN, this.getClass().getSimpleName(), "isPermissionGranted()", "Location permission is not granted by the user");
            return false;
        }
        return true;
    }
    
    /**
     * True only when the device reports a Wi-Fi BSSID, a stored scan exists, its current_bssid
     * equals that BSSID and it is under 10 minutes old. For example, the same router stored 9
     * minutes ago gives true and 11 minutes gives false. Unparseable data gives false, so the
     * forced scan proceeds.
     */
    private boolean wasRecentlyScanned(final Context context) {
        final String wifiBssid = NetworkUtils.getWifiBssid(context);
        if (TextUtils.isEmpty(wifiBssid)) {
            return false;
        }
        final String stored = context.getSharedPreferences("com.lorvivel.vap_prefs", 0).getString("KEY_LAST_VAP_SCAN_RESULT", null);
        if (TextUtils.isEmpty(stored)) {
            return false;
        }
        String decrypt = stored;
        if (!stored.contains("timestamp")) {
            decrypt = this.cipher.decrypt(stored);
        }
        try {
            final JSONObject jsonObject = new JSONObject(decrypt);
            return jsonObject.optString("current_bssid", "").equals(wifiBssid) && System.currentTimeMillis() - jsonObject.optLong("timestamp", 0L) < TimeUnit.MINUTES.toMillis(10L);
        }
        catch (JSONException ex) {
            Logger.logThrowable(context, Logger.Level.ERROR, Logger.Category.DEFAULT, "VapScanner", "shouldPerformScan()", ex);
            return false;
        }
    }
    
    /**
     * Creates a record for a Wi-Fi data collection action only when none is open, so an open
     * record is reused.
     */
    private void initMonitor() {
        synchronized (this.monitorLock) {
            if (this.monitor == null) {
                (this.monitor = new SystemMonitor()).recordAction(MonitorAction.DATA_COLLECTION, SystemMonitor.ActionType.WIFI);
            }
        }
    }
    
    /**
     * Fails and closes the open record with the given reason; does nothing when it was already
     * closed.
     */
    private void reportMonitorInfo(final Context context, final SystemMonitor.Info info) {
        synchronized (this.monitorLock) {
            if (this.monitor == null) {
                return;
            }
            this.monitor.fail(context, new SystemMonitor.Info[] { info });
            this.monitor = null;
        }
    }
}
