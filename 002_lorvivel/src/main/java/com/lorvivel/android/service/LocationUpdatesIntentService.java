package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.GeoLocation;
import com.lorvivel.core.CurrentPlaceManager;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.LocationLogStore;
import com.lorvivel.core.NetworkUtils;
import com.lorvivel.core.SyncScheduler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles location fixes on a worker thread. Each fix is logged, stored, triggers a sync request
 * and is saved as the last known location.
 */
public class LocationUpdatesIntentService extends IntentService {

    public LocationUpdatesIntentService() {
        super(LocationUpdatesIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        processLocationUpdate(intent, this);
    }

    /**
     * Public so the same steps can run with a given context outside onHandleIntent. Intents
     * without a Location extra are ignored entirely.
     */
    public void processLocationUpdate(Intent intent, Context context) {
        FileLogger logger = FileLogger.getInstance(context);
        NetworkUtils.saveBatteryLevel(context);
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        Location loc = (Location) intent.getExtras().get("com.lorvivel.android.location.ACTION_LOCATION_CHANGE");
        if (loc != null) {
            final double latitude = loc.getLatitude();
            final double longitude = loc.getLongitude();

            if (intent == null || intent.getExtras() == null) {
                return;
            }

            String source = intent.getExtras().getString("com.lorvivel.android.location.ACTION_LOCATION_CHANGE_SOURCE");
            logger.logMessage("Info", "location update: lng = " + longitude + " lat = " + latitude + " accuracy " + loc.getAccuracy() + " time = " + loc.getTime() + " source = " + source);
            // write the location update to the database
            long id = LocationLogStore.getInstance().insertLocation(context, loc);
            // insertLocation returns -1 on failure. The update is still synced and saved as the
            // last location afterwards.
            if (id == -1) {
                logger.logMessage("Error", "failed saving Location update to local app database");
            } else {
                logger.logMessage("Info", "Location update saved successfully to local app database");
            }

            // Request for synchronization
            SyncScheduler.sync(context, false, false, Consts.SyncSource.LocationUpdate);
            // Only fixes with an accuracy radius of 50 m or less move the place fence. Coarser
            // fixes are still stored and synced.
            if (loc.getAccuracy() <=50)
                updateLocationFence(context, loc.getLatitude(), loc.getLongitude());

            saveLastLocation(context, GeoLocation.fromLocation(loc));
        }
    }

    /**
     * commit() writes synchronously, which is fine on this worker thread. Each call replaces the
     * previously stored location.
     */
    protected void saveLastLocation(Context context, GeoLocation loc) {
        context.getSharedPreferences("LOCATION_PREFS_NAME", Context.MODE_PRIVATE).edit()
                .putString("KEY_LOCATION", loc.toJson().toString())
                .commit();
    }

    public void updateLocationFence(Context context, double latitude, double longitude) {
        CurrentPlaceManager.getInstance().updateLocation(context, latitude, longitude);
    }

    /**
     * The location saveLastLocation stored last, or null when none is stored.
     */
    public static GeoLocation getLastLocation(Context context) {
        String json = context.getSharedPreferences("LOCATION_PREFS_NAME", Context.MODE_PRIVATE).getString("KEY_LOCATION", null);
        if (json == null) {
            return null;
        }
        try {
            return GeoLocation.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
