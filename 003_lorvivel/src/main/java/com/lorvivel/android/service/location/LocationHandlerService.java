package com.lorvivel.android.service.location;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.support.annotation.Nullable;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.DeviceStateMonitor;
import com.lorvivel.wtf.LocationData;
import com.lorvivel.wtf.LocationUpdateHandler;

/**
 * Intents are handled one at a time on the IntentService worker thread, which stops once the queue
 * is empty.
 */
public class LocationHandlerService extends IntentService {

    public LocationHandlerService() {
        super("LocationHandlerService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Renames the worker thread so log entries from it are identifiable.
        Thread.currentThread().setName("LocationHandlerServiceThread");
        Logger.getInstance(getApplicationContext()).log(Logger.Level.INFO, Logger.Category.SERVICE, Logger.Type.LOCATION, "LocationHandlerService",
                "onHandleIntent()", "handling received location");

        LocationUpdateHandler locationUpdateHandler = new LocationUpdateHandler(getApplicationContext());
        // Runs before the intent checks, so state is updated even when no location arrives.
        DeviceStateMonitor.getInstance(locationUpdateHandler.context).checkState(1);

        if (intent == null || intent.getExtras() == null || !intent.hasExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE")) {
            return;
        }

        // Here the extra is a Location object, unlike the PersistableBundle used by
        // LocationHandlerJob.
        Location location = (Location) intent.getExtras().get("com.lorvivel.android.location.ACTION_LOCATION_CHANGE");
        LocationData locationData = LocationData.fromLocation(location);
        LocationUpdateHandler.updateLastLocation(locationData);

        // -1 when absent, the same default LocationHandlerJob uses.
        final int locationUpdateSource = intent.getIntExtra("LOCATION_UPDATE_SOURCE", -1);

        // Check for forced sync
        boolean shouldSync = intent.getBooleanExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", false);
        // Here the force flag is a boolean extra, not the int form that LocationHandlerJob reads.
        int syncSource = intent.getIntExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", -1);
        locationUpdateHandler.handleLocation(locationData, locationUpdateSource, syncSource, shouldSync);
    }
}
