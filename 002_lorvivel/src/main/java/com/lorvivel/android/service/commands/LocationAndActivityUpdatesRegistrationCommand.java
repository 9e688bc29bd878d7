package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.lorvivel.android.service.LocationUpdatesIntentService;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.gms.ActivityRecognizer;
import com.lorvivel.gms.BasePriority;
import com.lorvivel.gms.GmsCallback;
import com.lorvivel.gms.LocationManager2;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.ServiceScheduler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers or removes location and activity updates. The activity client is built unless only
 * location is set, and the location client unless only activity is set.
 */
public class LocationAndActivityUpdatesRegistrationCommand extends Command implements GmsCallback {

    protected boolean registering, killCurrentService, forActivityApi, forLocationApi;

    protected boolean onlyActivity;
    protected boolean onlyLocation;
    private ActivityRecognizer activityUpdates;
    private LocationManager2 locationUpdates;

    /**
     * Built this way, every flag stays false and no client is built, so cancel returns before
     * connecting.
     */
    public LocationAndActivityUpdatesRegistrationCommand(Service service, JSONObject obj) {
        super(service, obj);
    }

    public LocationAndActivityUpdatesRegistrationCommand(Service service, Intent intent) {
        super(service, intent);
        // Missing extras default to registering for both APIs, with no ONLY_* restriction.
        registering = intent.getBooleanExtra("com.lorvivel.android.EXTRA_REGISTER", true);
        killCurrentService = intent.getBooleanExtra("com.lorvivel.android.EXTRA_KILL_CURRENT_SERVICE", true);
        forActivityApi = intent.getBooleanExtra("com.lorvivel.android.EXTRA_FOR_ACTIVITY_API", true);
        forLocationApi = intent.getBooleanExtra("com.lorvivel.android.EXTRA_FOR_LOCATION_API", true);
        onlyActivity = intent.getBooleanExtra("com.lorvivel.android.ONLY_ACTIVITY", false);
        onlyLocation = intent.getBooleanExtra("com.lorvivel.android.ONLY_LOCATION", false);
        // Equivalent to onlyActivity || !onlyLocation. If both ONLY_* flags are set, both clients
        // are built.
        if ((!onlyActivity && !onlyLocation) || onlyActivity) {
            initActivityManager();
        }
        if ((!onlyActivity && !onlyLocation) || onlyLocation) {
            initLocationManager();
        }
        FileLogger.getInstance(service).logMessage("Info",
                "registering ? " + registering + " requesting activity updates :" + forActivityApi + " location updates :" + forLocationApi + " onlyActivity ? " + onlyActivity + " onlyLocation ? " + onlyLocation);
    }

    private void initActivityManager() {
        activityUpdates = new ActivityRecognizer(service, this);
        FileLogger.getInstance(service).logMessage("Info",
                "initActivityManager : " + activityUpdates.getClass().getSimpleName());
        activityUpdates.buildClient();
    }

    private void initLocationManager() {
        locationUpdates = new LocationManager2(service, this, this.getClass().getSimpleName());
        if (registering) {
            // Interval and fastest interval are both the configured value. When unregistering, no
            // request parameters are set.
            locationUpdates.setInterval(ServiceScheduler.getInstance().getConfig().locationUpdateInterval);
            locationUpdates.setPriority(BasePriority.PriorityLevel.PRIORITY_BALANCED_POWER_ACCURACY);
            locationUpdates.setFastestInterval(ServiceScheduler.getInstance().getConfig().locationUpdateInterval);
        }
        locationUpdates.buildApiClient();
    }

    public Intent getServiceIntent(Context context){
        return new Intent(context,LocationUpdatesIntentService.class);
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
    protected void fillJson(JSONObject obj) throws JSONException {

    }

    @Override
    public void execute2() {

    }

    @Override
    public void cancel() {
        // skip registration
        if (ServiceScheduler.getInstance().getConfig().skipRegistration) {
            return;
        }

        //don't connect in case neither Activity nor Location API are requested
        if (!forActivityApi && !forLocationApi) {
            return;
        }

        // These are the same conditions as in the constructor, so connect is only called on a
        // client that was built. Keep the two in step.
        if (!onlyActivity && !onlyLocation || onlyActivity) {
            activityUpdates.connect();
        }
        if (!onlyActivity && !onlyLocation || onlyLocation) {
            locationUpdates.connect();
        }
    }

    @Override
    public void onClientConnected(Bundle bundle) {
        // With only activity set, locationUpdates is null. This builds it and returns without
        // requesting or stopping location updates.
        if (locationUpdates == null) {
            initLocationManager();
            return;
        }
        //Location API

        if (forLocationApi && !onlyActivity) {
            if (registering) {
                locationUpdates.requestLocationUpdates();
            } else {
                locationUpdates.stopUpdates(true);
            }
        }
    }

    @Override
    public void onClientReady(Bundle bundle) {
        //Activity API
        FileLogger.getInstance(service).logMessage("Info", "onActivityClientConnected forActivityAPI = " + forActivityApi + " !onlyLocation = " + !onlyLocation + " register = " + registering);
        if (forActivityApi && !onlyLocation) {
            if (registering) {
                FileLogger.getInstance(service).logMessage("Info", "onActivityClientConnected calling requestActivityUpdates");
                activityUpdates.requestUpdates();
            } else {
                FileLogger.getInstance(service).logMessage("Info", "onActivityClientConnected calling removeActivityUpdates");
                activityUpdates.stopUpdates();
            }
        }
    }

    @Override
    public void onLocationChanged2(Location location) {
        // Each fix is handed to LocationUpdatesIntentService with a source tag naming this
        // command.
        Intent intent = getServiceIntent(service);
        intent.putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE_SOURCE", "LocationAndActivityUpdatesRegistrationCommand : onLocationChanged");
        intent.putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE", location);
        service.startService(intent);
    }

    public static enum OnlyAction {
        OnlyActivity, OnlyLocation, None
    }

    public static void startCommand(Context context, boolean register, boolean forActivity, boolean forLocation, boolean killService, OnlyAction onlyAction) {
        startCommandForService(context, register, forActivity, forLocation, killService, onlyAction, LorvivelService.class);
    }

    protected static void startCommandForService(Context context, boolean register, boolean forActivity, boolean forLocation, boolean killService, OnlyAction onlyAction, Class serviceNameCls) {
        Intent intent = new Intent(context, serviceNameCls);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 17);
        intent.putExtra("com.lorvivel.android.EXTRA_REGISTER", register);
        intent.putExtra("com.lorvivel.android.EXTRA_KILL_CURRENT_SERVICE", killService);
        intent.putExtra("com.lorvivel.android.EXTRA_FOR_ACTIVITY_API", forActivity);
        intent.putExtra("com.lorvivel.android.EXTRA_FOR_LOCATION_API", forLocation);
        // An ONLY_* choice forces its API flag to true, whatever forActivity or forLocation was
        // passed.
        if (onlyAction != OnlyAction.None) {
            if (onlyAction == OnlyAction.OnlyActivity) {
                intent.putExtra("com.lorvivel.android.ONLY_ACTIVITY", true);
                intent.putExtra("com.lorvivel.android.EXTRA_FOR_ACTIVITY_API", true);
            }
            if (onlyAction == OnlyAction.OnlyLocation) {
                intent.putExtra("com.lorvivel.android.ONLY_LOCATION", true);
                intent.putExtra("com.lorvivel.android.EXTRA_FOR_LOCATION_API", true);
            }
        }
        context.startService(intent);
    }
}
