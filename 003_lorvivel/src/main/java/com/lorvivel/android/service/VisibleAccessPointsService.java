/*
 * Runs one Wi-Fi scan per start command and records the access points it finds. onStartCommand
 * checks location permission through StateAlertManager and requests a scan. The results broadcast,
 * caught by a receiver registered in onCreate, stores every ScanResult in WifiScanDbManager and
 * ActivityStore, then stops the service. A 10-second delayed stop ends the service if no results
 * arrive, and onDestroy cancels that stop and unregisters the receiver.
 */
package com.lorvivel.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.WifiScanDbManager;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.android.utils.ActivityStore;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.SettingsStore;

import java.util.List;

public class VisibleAccessPointsService extends BaseService {

    private Logger logger2;

    private WifiManager wifiManager;

    private Handler handler3;

    private Runnable stopRunnable;
    
    @Override
    public void onCreate() {
        logger2 = Logger.getInstance(this);
        // A Handler built with no looper uses the calling thread's, the main thread here, so the
        // delayed stop runs there.
        handler3 = new Handler();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        super.onCreate();
        // The receiver lives for the whole service rather than one start, so it also gets result
        // broadcasts from scans this service did not request.
        registerReceiver(scanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        stopRunnable = new Runnable() {
            @Override
            public void run() {
                VisibleAccessPointsService.this.stopSelf();
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        // Without location permission no scan is requested; the service stops, and
        // START_NOT_STICKY keeps it from being recreated.
        if (!StateAlertManager.getInstance().handleLocationRequest(VisibleAccessPointsService.this)) {
            Logger.log(getApplicationContext(), Logger.Level.WARNING, Logger.Category.SERVICE, Logger.Type.SCAN, getClass().getSimpleName(), "onStartCommand()", "Location permission is not granted by the user");
            VisibleAccessPointsService.this.stopSelf();
            return START_NOT_STICKY;
        } else {
            try {
                boolean scanned = wifiManager.startScan();
                if (!scanned) {
                    Logger.log(getApplicationContext(), Logger.Level.WARNING, Logger.Category.SERVICE, Logger.Type.SCAN, getClass().getSimpleName(), "onStartCommand()", "WIFIManager.startScan(): " + scanned);
                    VisibleAccessPointsService.this.stopSelf();
                    return START_NOT_STICKY;
                }

                // Bounds the wait for results: if none arrive within 10,000 ms the service stops
                // itself.
                handler3.postDelayed(stopRunnable, 10 * 1000);

                // The time is stored only after startScan has accepted the request.
                SettingsStore.getInstance(this).putLong("KEY_LAST_WIFI_SCAN", System.currentTimeMillis());
            } catch (Exception e) {
                // Any failure stops the service and is logged, and the method still returns
                // START_NOT_STICKY.
                e.printStackTrace();
                VisibleAccessPointsService.this.stopSelf();
                Logger.logException(getApplicationContext(), Logger.Level.ERROR, Logger.Category.SERVICE, getClass().getSimpleName(), "onStartCommand()", e);
            }
            
            return START_NOT_STICKY;
        }
        
    }

    private BroadcastReceiver scanResultsReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log(VisibleAccessPointsService.this.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SCAN, getClass().getSimpleName(), "onReceive()", null);

            final String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                // Permission is checked again because it can change between the scan request and
                // its results.
                if (!StateAlertManager.getInstance().handleLocationRequest(VisibleAccessPointsService.this)) {
                    Logger.log(VisibleAccessPointsService.this.getApplicationContext(), Logger.Level.WARNING, Logger.Category.SERVICE, Logger.Type.SCAN, getClass().getSimpleName(), "onStartCommand()", "Location permission is not granted by the user");
                    VisibleAccessPointsService.this.stopSelf();
                    return;
                } else {
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    ActivityStore.getInstance(context.getApplicationContext()).addScanResults(scanResults);

                    // One timestamp for all results groups them as a single scan.
                    long curTimestamp = System.currentTimeMillis();
                    for(int i = 0; i < scanResults.size(); i++) {
                        WifiScanDbManager.getInstance().insertScanResult(getApplicationContext(),
                                scanResults.get(i),
                                curTimestamp,
                                "",
                                DeviceUtils.getConnectedWifi(context),
                                Consts.Source.continuous);
                    }
                }
            }
            // Stops after any broadcast, whether or not it carried results.
            VisibleAccessPointsService.this.stopSelf();
        }
    };

    @Override
    public void onDestroy() {
        // Removing the pending stop keeps it from calling stopSelf after the service is gone; a
        // failing unregister is ignored.
        handler3.removeCallbacks(stopRunnable);
        super.onDestroy();
        try {
            unregisterReceiver(scanResultsReceiver);
        } catch (Exception e) {
        }
    }
}
