package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.lorvivel.android.database.LocationsLoggingTableHandler;
import com.lorvivel.android.service.LocationUpdatesIntentService;
import com.lorvivel.android.utils.DateUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.gms.BasePriority;
import com.lorvivel.gms.GmsCallback;
import com.lorvivel.gms.LocationManager2;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a single location fix and forwards it to the location updates service, giving up after
 * 10 seconds.
 */
public class GetExactLocationCommand extends ServiceCommand implements GmsCallback {

    private static Boolean requestInProgress = false;
    protected LocationManager2 locationClient;
    private Handler handler;

    public GetExactLocationCommand(Context context, Intent intent) {
        super(context, intent);
        // Falls back to high accuracy when the extra is missing or is not a PriorityLevel.
        Serializable priorityObject = intent.getSerializableExtra("com.lorvivel.android.EXTRA_ACCURACY");
        BasePriority.PriorityLevel priority = BasePriority.PriorityLevel.PRIORITY_HIGH_ACCURACY;
        if (priorityObject instanceof BasePriority.PriorityLevel) {
            priority = (BasePriority.PriorityLevel) priorityObject;
        }

        locationClient = new LocationManager2(context, this, getClass().getSimpleName());
        locationClient.setPriority(priority);
        // One update at a 30000 ms interval.
        locationClient.setNumUpdates(1);
        locationClient.setInterval(30 * 1000);
        locationClient.buildApiClient();
        // A Handler created this way binds to the constructing thread's Looper. Constructing on a
        // thread without one throws.
        handler = new Handler();
    }

    @Override
    public void executeOffline() {
        // The flag is static, so while any request is pending, further commands do nothing and are
        // not queued.
        synchronized (requestInProgress) {
            if (!requestInProgress) {
                requestInProgress = true;
                locationClient.connect();
                // give up if no location arrives within 10 seconds
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopRequest();
                    }
                }, 10000L);
            }
        }
    }

    public Intent createLocationIntent(Context context){
        Intent intent = new Intent(context, LocationUpdatesIntentService.class);
        intent.putExtra("LOCATION_UPDATE_SOURCE", LocationsLoggingTableHandler.LocationSource.onDemand);
        return intent;
    }

    @Override
    public boolean runsOnline() {
        return false;
    }

    @Override
    public boolean runsOffline() {
        return true;
    }

    @Override
    public void executeOnline2() {

    }

    @Override
    public boolean requiresAuthentication() {
        return false;
    }

    @Override
    protected void fillJson(JSONObject commandJson) throws JSONException {

    }

    @Override
    public void onClientConnected(Bundle bundle) {
        locationClient.requestLocationUpdates();
    }

    @Override
    public void onLocationChanged2(Location location) {
        long locationTime = location.getTime();
        Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.COMMAND, Logger.Type.LOCATION, "GetExactLocationCommand", "onLocationChanged()", "location time " + locationTime);
        // getElapsedRealtimeNanos exists only from API 17, so older versions keep the reported
        // time even when it is invalid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !DateUtils.isPast(locationTime)) {
            long systemTime = DateUtils.elapsedNanosToMillis(location.getElapsedRealtimeNanos());
            location.setTime(systemTime);
        }
        Intent intent = createLocationIntent(context);
        intent.putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE", location);
        intent.putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE_SOURCE",
                getClass().getSimpleName() + " : onLocationChanged");
        context.startService(intent);
        // Forwarding happens first. Stopping afterwards cancels the timeout and frees the flag for
        // the next command.
        stopRequest();
    }

    @Override
    public void onClientReady(Bundle bundle) {
    }

    private void stopRequest() {
        synchronized (requestInProgress) {
            // A null token removes every pending callback on this handler, which here is only the
            // timeout.
            handler.removeCallbacksAndMessages(null);
            locationClient.stopUpdates(true);
            requestInProgress = false;
        }
    }

}
