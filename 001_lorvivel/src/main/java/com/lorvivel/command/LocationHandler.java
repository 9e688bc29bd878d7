package com.lorvivel.command;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.android.database.LocationsLoggingTableHandler;
import com.lorvivel.android.utils.Logger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a location fix handed on by the location receiver: stores it in the locations log,
 * keeps it as the last known location, passes it to the detection engine and, when the fix asks
 * for it, syncs with the server.
 */
public final class LocationHandler {

    private static final String PREFS_NAME = "com.lorvivel.location_handler_prefs";
    private static final String KEY_LAST_LOCATION = "KEY_LAST_LOCATION";

    public static String locationToJson(Location location) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("provider", location.getProvider());
        json.put("lat", location.getLatitude());
        json.put("lon", location.getLongitude());
        json.put("accuracy", location.getAccuracy());
        json.put("alt", location.getAltitude());
        json.put("speed", location.getSpeed());
        json.put("bearing", location.getBearing());
        // The fix time in milliseconds.
        json.put("time", location.getTime());
        return json.toString();
    }

    static Location jsonToLocation(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        Location location = new Location(object.optString("provider", "fused"));
        location.setLatitude(object.getDouble("lat"));
        location.setLongitude(object.getDouble("lon"));
        location.setAccuracy((float) object.optDouble("accuracy", 0));
        location.setAltitude(object.optDouble("alt", 0));
        location.setSpeed((float) object.optDouble("speed", 0));
        location.setBearing((float) object.optDouble("bearing", 0));
        location.setTime(object.optLong("time"));
        return location;
    }

    /**
     * params holds the extras the receiver put: the fix as JSON, the location source and sync
     * source as enum ordinals, and whether to force a sync.
     */
    public static void handleLocationUpdate2(Map params, Context context) {
        Object json = params.get("com.lorvivel.android.location.ACTION_LOCATION_CHANGE");
        Location location;
        try {
            location = jsonToLocation((String) json);
        } catch (Exception e) {
            Logger.logThrowable(context, Logger.Level.ERROR, Logger.Category.DATA, "LocationHandler", "handleLocationUpdate()", e);
            return;
        }

        LocationsLoggingTableHandler.LocationSource locationSource = LocationsLoggingTableHandler.LocationSource.none;
        Object sourceOrdinal = params.get("LOCATION_UPDATE_SOURCE");
        if (sourceOrdinal instanceof Integer) {
            locationSource = LocationsLoggingTableHandler.LocationSource.values()[(Integer) sourceOrdinal];
        }

        LocationsLoggingTableHandler.getInstance().insertLocation(context, location, locationSource);
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_LAST_LOCATION, (String) json).apply();
        Logger.log(context, Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION, "LocationHandler", "handleLocationUpdate()",
                "source: " + locationSource + " from: " + params.get("com.lorvivel.android.location.ACTION_LOCATION_CHANGE_SOURCE"));

        RatatouilleTracker.getInstance(context).updateLocationChannelData2(location);

        Object forceSync = params.get("com.lorvivel.android.EXTRA_FORCE_SYNC");
        Object syncSource = params.get("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE");
        if (Boolean.TRUE.equals(forceSync) && syncSource instanceof Integer) {
            TimestampPrefs.syncWithServerIfNecessary(context, true, SyncSource.values()[(Integer) syncSource], null);
        }
    }

    /**
     * The last fix handled, or null when none was handled since the data was cleared.
     */
    public static GeoLocation getLastKnownLocation2(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_LAST_LOCATION, null);
        if (json == null) {
            return null;
        }
        try {
            return GeoLocation.fromLocation(jsonToLocation(json));
        } catch (JSONException e) {
            Logger.logThrowable(context, Logger.Level.ERROR, Logger.Category.DATA, "LocationHandler", "getLastKnownLocation()", e);
            return null;
        }
    }
}
