package com.lorvivel.wtf;

import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.LocationHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Hands a location fix from LocationHandlerJob / LocationHandlerService on to the location path
 * of the 001 LocationHandler, with the extras its map form expects.
 */
public class LocationUpdateHandler {

    private static LocationData lastLocation;

    public Context context;

    public LocationUpdateHandler(Context context) {
        this.context = context;
    }

    public static synchronized void updateLastLocation(LocationData locationData) {
        lastLocation = locationData;
    }

    /**
     * locationUpdateSource and syncSource are enum ordinals, -1 when absent; a sync is asked only
     * when shouldSync is set and a sync source was given.
     */
    public void handleLocation(LocationData locationData, int locationUpdateSource, int syncSource, boolean shouldSync) {
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("com.lorvivel.android.location.ACTION_LOCATION_CHANGE", LocationHandler.locationToJson(locationData.toLocation()));
        } catch (JSONException e) {
            Logger.getInstance(context).log(Logger.Level.ERROR, Logger.Category.DATA, Logger.Type.LOCATION, "LocationUpdateHandler",
                    "handleLocation()", e.getMessage());
            return;
        }
        if (locationUpdateSource >= 0) {
            params.put("LOCATION_UPDATE_SOURCE", locationUpdateSource);
        }
        if (syncSource >= 0) {
            params.put("com.lorvivel.android.EXTRA_FORCE_SYNC", shouldSync);
            params.put("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", syncSource);
        }
        LocationHandler.handleLocationUpdate2(params, context);
    }
}
