package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lorvivel.android.service.LocationUpdatesIntentService;
import com.lorvivel.gms.BasePriority;
import com.lorvivel.gms.GmsCallback;
import com.lorvivel.gms.LocationManager2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command 28 (LorvivelHelper.requestCommand28, sent when a network becomes available): one
 * high-accuracy location fix handed to LocationUpdatesIntentService, giving up after 10 seconds.
 * While a request is pending, further commands do nothing.
 */
public class ExactLocationCommand extends Command implements GmsCallback {

    private static boolean requestInProgress = false;
    private LocationManager2 locationManager;
    private Handler handler;

    public ExactLocationCommand(Service service, Intent intent) {
        super(service, intent);
        locationManager = new LocationManager2(service, this, getClass().getSimpleName());
        locationManager.setPriority(BasePriority.PriorityLevel.PRIORITY_HIGH_ACCURACY);
        locationManager.setNumUpdates(1);
        locationManager.setInterval(30 * 1000);
        locationManager.buildApiClient();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean isQueueable() {
        return false;
    }

    @Override
    public void execute2() {
    }

    /**
     * LorvivelServiceHandler runs a local, non-queueable command through cancel().
     */
    @Override
    public void cancel() {
        synchronized (ExactLocationCommand.class) {
            if (requestInProgress) {
                return;
            }
            requestInProgress = true;
        }
        locationManager.connect();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopRequest();
            }
        }, 10000L);
    }

    @Override
    protected void fillJson(JSONObject object) throws JSONException {
    }

    @Override
    public void onClientConnected(Bundle data) {
        locationManager.requestLocationUpdates();
    }

    @Override
    public void onClientReady(Bundle data) {
    }

    @Override
    public void onLocationChanged2(Location location) {
        Intent intent = new Intent(service, LocationUpdatesIntentService.class);
        intent.putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE_SOURCE", "ExactLocationCommand : onLocationChanged");
        intent.putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE", location);
        service.startService(intent);
        stopRequest();
    }

    private void stopRequest() {
        synchronized (ExactLocationCommand.class) {
            handler.removeCallbacksAndMessages(null);
            locationManager.stopUpdates(true);
            requestInProgress = false;
        }
    }
}
