/*
 * Handles geofence events on the IntentService worker thread: an error is logged with its numeric
 * code, a dwell or exit transition starts a sync with source GeofenceEvent, and any other
 * transition, enter included, is logged as an error.
 */
package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.SyncScheduler;

public class GeofenceIntentService extends IntentService  {

    public GeofenceIntentService() {
        // The name given to super names the worker thread.
        super(GeofenceIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FileLogger logger = FileLogger.getInstance(getApplicationContext());
        // First check for errors
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            // Get the error code
            int errorCode = geofencingEvent.getErrorCode();
            String errorMessage = Integer.toString(errorCode);
            // Log the error
            logger.logMessage("Error", "GeofenceIntentService event accured with an error: " + errorMessage);
        } else {
            // Get the transition type.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();
            // Test that the reported transition was of interest.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL
                    ||
                    geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                logger.logMessage("Info", "GeofenceIntentService event accured");
                // Runs on the worker thread; IntentService stops itself once onHandleIntent
                // returns with no other intent queued.
                SyncScheduler.sync(this, false, false, Consts.SyncSource.GeofenceEvent);
            }
            else {
                logger.logMessage("Error", "GeofenceIntentService event accured with unknown transition type!");
            }

        }
    }
}
