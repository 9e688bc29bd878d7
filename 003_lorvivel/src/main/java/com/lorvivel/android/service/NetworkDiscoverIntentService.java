package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.wtf.NetworkDiscoverer;

import java.util.concurrent.CountDownLatch;

/**
 * Runs one network discovery only when the active network is WiFi and the device is charging. It
 * blocks its worker thread until the completion broadcast arrives.
 */
public class NetworkDiscoverIntentService extends IntentService {

    private BroadcastReceiver completionReceiver;

    private IntentFilter completionFilter;

    private CountDownLatch completionLatch;

    private NetworkDiscoverer networkDiscoverer;

    private IntentFilter batteryFilter;
    private BroadcastReceiver batteryReceiver;

    private boolean charging;

    public NetworkDiscoverIntentService() {
        super("NetworkDiscoverIntentService");

        // Created once per service instance. Only the completion receiver and nothing else counts
        // it down.
        completionLatch = new CountDownLatch(1);
        networkDiscoverer = new NetworkDiscoverer();

        completionFilter = new IntentFilter("lorvivel_network_discover_completed");
        batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // On the first completion broadcast it unregisters itself, then releases the waiting
        // onHandleIntent.
        completionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("lorvivel_network_discover_completed".equalsIgnoreCase(intent.getAction())) {
                    try {
                        unregisterReceiver(this);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    if (completionLatch != null) {
                        completionLatch.countDown();
                    }
                }
            }
        };

        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null) {
                    return;
                }

                if (Intent.ACTION_BATTERY_CHANGED.equalsIgnoreCase(intent.getAction())) {
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    // Charging and full both count as charging. A missing status (-1) counts as
                    // not charging.
                    charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

                    // One reading is enough, so the receiver removes itself after the first
                    // battery broadcast.
                    try {
                        unregisterReceiver(this);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // ACTION_BATTERY_CHANGED is sticky, so registering delivers the last battery state to
            // batteryReceiver, which sets charging.
            registerReceiver(batteryReceiver, batteryFilter);

            ConnectivityManager connMgr =
                    (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null with no connection. The NullPointerException from
            // getType then falls to the outer catch and is logged.
            NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
            boolean wifiConnected = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;

            if (!wifiConnected) {
                Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE,
                        Logger.Type.NETWORK, "NetworkDiscoverIntentService", "onHandleIntent", "Active network isn't wifi");
                return;
            }

            if (!charging) {
                Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE,
                        Logger.Type.NETWORK, "NetworkDiscoverIntentService", "onHandleIntent", "Device not charging now");
                return;
            }

            // Registered before the discovery starts, so a fast completion broadcast is not
            // missed.
            registerReceiver(completionReceiver, completionFilter);
            networkDiscoverer.start(getApplicationContext());

            try {
                // Blocks this worker thread until the completion receiver counts down.
                completionLatch.await();
            } catch (InterruptedException e) {
                Logger.log(getApplicationContext(), Logger.Level.ERROR, Logger.Category.SERVICE,
                        "NetworkDiscoverIntentService", "onHandleIntent", e);

                // On interrupt, discovery is stopped and the receiver dropped. The catch covers a
                // receiver that already unregistered itself.
                if (networkDiscoverer.running) {
                    networkDiscoverer.stop();
                }

                if (completionReceiver != null) {
                    try {
                        unregisterReceiver(completionReceiver);
                    } catch (IllegalArgumentException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (NullPointerException e) {
            Context context = getApplicationContext();
            if (context != null) {
                Logger.log(context,
                        Logger.Level.ERROR, Logger.Category.SERVICE, "NetworkDiscoverIntentService", "onHandleIntent()", e);
            }
        }
    }

}
