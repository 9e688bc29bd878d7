/*
 * Keeps a ConnectivityBroadcastReceiver registered for connectivity-change broadcasts for as long
 * as the service lives, adding it in onCreate and removing it in onDestroy.
 */
package com.lorvivel.android.service;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.lorvivel.core.data.collectors.receivers.ConnectivityBroadcastReceiver;

public class InternetConnectivityService extends BaseService {

    private BroadcastReceiver connectivityReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        connectivityReceiver = new ConnectivityBroadcastReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Without a handler argument this receiver runs on the main thread, not on the BaseService
        // handler thread.
        registerReceiver(connectivityReceiver, filter);
    }

    @Override
    public void onDestroy() {
        try {
            // An unregister failure is printed and ignored, so BaseService still finishes its job
            // and quits its looper.
            unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
