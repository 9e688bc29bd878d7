package com.lorvivel.android.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.LocationServices;
import com.lorvivel.android.service.GeofenceIntentService;
import com.lorvivel.command.LorvivelManager;

/**
 * The 003 geofence monitoring of the user's significant places. The geofences themselves are
 * registered by PlaceClusterRegistrationCommand with the PendingIntent to GeofenceIntentService
 * (request code 0), which is the one removed here.
 */
public class GeofenceManager {

    private static GeofenceManager instance;
    private Context context;

    public static GeofenceManager getInstance() {
        if (instance == null) {
            instance = new GeofenceManager();
        }
        return instance;
    }

    public void initialize(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Registers the significant places, at most once a day and only for a logged-in user.
     */
    public void startMonitoring() {
        LorvivelManager.getInstance().updatePlaceClustersIfAllowed(context);
    }

    /**
     * Removes the registered geofences. Before initialize there is no context, and nothing was
     * started by this instance.
     */
    public void stopMonitoring() {
        if (context == null) {
            return;
        }
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, GeofenceIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        LocationServices.getGeofencingClient(context).removeGeofences(pendingIntent);
    }
}
