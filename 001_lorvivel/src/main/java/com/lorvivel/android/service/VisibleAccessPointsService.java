package com.lorvivel.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.NetworkUtils;
import com.lorvivel.command.RatatouilleTracker;
import com.lorvivel.command.VisibleAccessPointsTable;
import com.lorvivel.command.UserSession;

import java.util.List;

/**
 * One-shot Wi-Fi scan. The service stops on results, on failure, on missing location permission,
 * or after a 10 s timeout.
 */
public class VisibleAccessPointsService extends BaseService {

    private WifiManager wifiManager;
    private Logger logger2;
    private Handler stopHandler;
    private Runnable stopRunnable;

    @Override
    public void onCreate() {
        logger2 = Logger.getInstance(this);
        // Created in onCreate, so the stop timeout runs on the main looper.
        stopHandler = new Handler();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        super.onCreate();

        registerReceiver(scanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), null, handler);
        stopRunnable = new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Without location permission the scan is skipped and the service stops at once.
        if (!StateAlertManager.getInstance().handleLocationRequest(this)) {
            Logger.log(getApplicationContext(), Logger.Level.WARNING, Logger.Category.SERVICE, Logger.Type.SCAN, this.getClass().getSimpleName(), "onStartCommand()", "Location permission is not granted by the user");
            stopSelf();
            return START_NOT_STICKY;
        }

        try {
            boolean startScan = wifiManager.startScan();
            // A rejected scan stops the service right away, and KEY_LAST_WIFI_SCAN is not updated.
            if (!startScan) {
                Logger.log(getApplicationContext(), Logger.Level.WARNING, Logger.Category.SERVICE, Logger.Type.SCAN, this.getClass().getSimpleName(), "onStartCommand()", "WIFIManager.startScan(): " + startScan);
                stopSelf();
            } else {
                // guarded scanning stop in case the scan results never arrive:
                stopHandler.postDelayed(stopRunnable, 10000);
                // The last scan time is recorded only for scans the platform accepted.
                UserSession.getInstance(this).setLongValue("KEY_LAST_WIFI_SCAN", System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
            Logger.logThrowable(getApplicationContext(), Logger.Level.ERROR, Logger.Category.SERVICE, this.getClass().getSimpleName(), "onStartCommand()", e);
        }

        // Not restarted if killed. The next scan needs an explicit start.
        return START_NOT_STICKY;
    }

    private BroadcastReceiver scanResultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SCAN, this.getClass().getSimpleName(), "onReceive()", null);
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                // Permission is checked again because it can be revoked between starting the scan
                // and receiving results.
                if (!StateAlertManager.getInstance().handleLocationRequest(VisibleAccessPointsService.this)) {
                    Logger.log(getApplicationContext(), Logger.Level.WARNING, Logger.Category.SERVICE, Logger.Type.SCAN, this.getClass().getSimpleName(), "onStartCommand()", "Location permission is not granted by the user");
                    stopSelf();
                    return;
                }

                // Results can come from scans started elsewhere. The first broadcast received ends
                // this service.
                List<ScanResult> results = wifiManager.getScanResults();

                RatatouilleTracker.getInstance(context.getApplicationContext()).updateVisibleAccessPointsChannelData(results);

                long timeStamp = System.currentTimeMillis();
                // All results share one timestamp. An empty list saves nothing but still updates
                // the tracker.
                for (int i = 0; i < results.size(); i++) {
                    VisibleAccessPointsTable.getInstance().saveScanResult(getApplicationContext(), results.get(i), timeStamp, "", "", NetworkUtils.getGatewayIp(context), Consts.Source.continuous);
                }
            }
            // Any broadcast received stops the service, whatever its action.
            stopSelf();
        }
    };

    @Override
    public void onDestroy() {
        stopHandler.removeCallbacks(stopRunnable);
        super.onDestroy();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is ignored.
            unregisterReceiver(scanResultsReceiver);
        } catch (Exception e) {
        }
    }


}
