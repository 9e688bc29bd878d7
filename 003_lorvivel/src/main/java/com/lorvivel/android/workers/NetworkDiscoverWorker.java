/*
 * WorkManager worker that runs network discovery only while Wi-Fi is connected, using a broadcast
 * receiver that unregisters itself when discovery reports completion. doWork keeps the receiver
 * and the discoverer in fields so that onStopped can stop an active discovery and remove the
 * receiver if the work is stopped first.
 */
package com.lorvivel.android.workers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lorvivel.wtf.NetworkDiscoverer;

public class NetworkDiscoverWorker extends Worker {
    public NetworkDiscoverWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public BroadcastReceiver discoverReceiver;
    public NetworkDiscoverer networkDiscoverer;

    @NonNull
    @Override
    public Result doWork() {


        final ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or missing Wi-Fi info counts as no Wi-Fi, and the worker
        // then only reports success.
        final NetworkInfo wifi = cm != null ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
        boolean hasWifi = wifi != null && wifi.isConnected();

        if (hasWifi) {

            // Registered on the application context, so it stays registered after doWork returns
            // until the completion broadcast or onStopped removes it.
            discoverReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    if ("lorvivel_network_discover_completed".equalsIgnoreCase(intent.getAction())) {
                        try {
                            // Both this call and onStopped may unregister the same receiver;
                            // whichever runs second throws IllegalArgumentException, which both
                            // sites ignore.
                            getApplicationContext().unregisterReceiver(this);
                        } catch (final IllegalArgumentException ignored) {
                        }
                    }
                }
            };
            final IntentFilter wifiIntentFilter = new IntentFilter("lorvivel_network_discover_completed");

            getApplicationContext().registerReceiver(discoverReceiver, wifiIntentFilter);
            networkDiscoverer = new NetworkDiscoverer(getApplicationContext());
            networkDiscoverer.discover(getApplicationContext());


        }
        return Result.success();
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // Only a discoverer that is still active is stopped.
        if (networkDiscoverer != null && networkDiscoverer.active) {
            networkDiscoverer.stop();
        }
        if (discoverReceiver != null) {
            try {
                getApplicationContext().unregisterReceiver(discoverReceiver);
            } catch (final IllegalArgumentException ignored) {
            }
        }
    }
}
