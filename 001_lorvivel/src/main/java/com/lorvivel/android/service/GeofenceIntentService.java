/*
 * Reacts to geofence events on an IntentService worker thread by asking for a server sync when a
 * geofence is dwelled in or exited.
 */
package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.command.TimestampPrefs;

public class GeofenceIntentService extends IntentService {

    public GeofenceIntentService() {
        super(GeofenceIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // A missing or failed event is dropped without a sync.
        if (geofencingEvent == null || geofencingEvent.hasError()) {
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Test that the reported transition was of interest.
        if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_DWELL && geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT) {
            return;
        }
        // Enter transitions never reach here; the sync check runs with the GeofenceEvent source,
        // the false flag and no callback.
        TimestampPrefs.syncWithServerIfNecessary(this, false, SyncSource.GeofenceEvent, null);
    }
}
