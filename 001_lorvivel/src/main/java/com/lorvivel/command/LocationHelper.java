/*
 * Stores the current PlaceEvent as JSON under "KEY_CURRENT_PLACE" in the private
 * "LOCATION_HELPER_PREFS" file and rebuilds it through TimelineEventFactory. It also broadcasts
 * place changes and asks DataProviderRegistry for a location sync. loadSavedPlace never returns
 * null: when nothing usable is saved, it returns a placeholder marked as calculated on the client.
 */
package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.lorvivel.android.service.CommandService;
import com.lorvivel.core.data.providers.DataProvider;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocationHelper {

    /**
     * The static methods do not use this instance; getInstance creates it lazily without
     * synchronization.
     */
    protected static LocationHelper instance = null;
    public static LocationHelper getInstance() {
        if(instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }

    public static void savePlace(final Context context, final PlaceEvent newPlace) {
        SharedPreferences prefs = context.getSharedPreferences("LOCATION_HELPER_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_CURRENT_PLACE", newPlace.toJson().toString());
        editor.commit(); //do a synchronous commit

    }

    public static void clearPlace(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("LOCATION_HELPER_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // clear() removes every key in this preferences file, not just the current place.
        editor.clear();
        editor.commit();
    }

    public static void broadcastPlaceChange(final Context context, final PlaceEvent oldEvent, final PlaceEvent newEvent, boolean isFirstPlaceUpdate) {
        Intent intent = new Intent("com.lorvivel.weave.ACTION_PLACE_CHANGED");
        // Each place extra is added only for a non-null event, so receivers must handle a missing
        // old or new place.
        if (oldEvent != null) {
            intent.putExtra("com.lorvivel.weave.EXTRA_OLD_PLACE", oldEvent.toJson().toString());
        }
        if (newEvent != null) {
            intent.putExtra("com.lorvivel.weave.EXTRA_NEW_PLACE", newEvent.toJson().toString());
        }
        intent.putExtra("com.lorvivel.weave.EXTRA_IS_FIRST_PLACE_UPDATE", isFirstPlaceUpdate);
        context.sendBroadcast(intent);
    }

    public static boolean hasSavedPlace(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("LOCATION_HELPER_PREFS", Context.MODE_PRIVATE);
        String placeJsonStr = prefs.getString("KEY_CURRENT_PLACE", null);
        // An empty string counts the same as no saved place.
        if ( placeJsonStr == null || TextUtils.isEmpty(placeJsonStr)) {
            return false;
        } else {
            return true;
        }
    }

    public static PlaceEvent loadSavedPlace(final Context context) {
        PlaceEvent savedPlace = null;
        SharedPreferences prefs = context.getSharedPreferences("LOCATION_HELPER_PREFS", Context.MODE_PRIVATE);
        String placeJsonStr = prefs.getString("KEY_CURRENT_PLACE", null);
        if ( placeJsonStr != null) {
            try {
                JSONObject savedPlaceJson = new JSONObject(placeJsonStr);
                savedPlace = (PlaceEvent)TimelineEventFactory.create(context, savedPlaceJson);
            } catch (JSONException jsonEx) {
                // Malformed JSON is printed and ignored, and the method returns the default place
                // below.
                jsonEx.printStackTrace();
            }
        }

        // if no place was found in shared preferences, return default place entity
        if ( savedPlace == null ) {
            savedPlace = new PlaceEvent();
            savedPlace.startTime = System.currentTimeMillis();
            savedPlace.endTime = System.currentTimeMillis();
            savedPlace.calculatedOnClient = true;

            Place place = new Place();
            // Double.MAX_VALUE for both coordinates marks a placeholder that has no real position;
            // its start and end are both the load time.
            place.lat = Double.MAX_VALUE;
            place.lon = Double.MAX_VALUE;
            savedPlace.setPlace(place);
        }
        return savedPlace;
    }

    @RequiresApi(api = 18)
    public static void requestLocation(Context context) {
        final Intent commandService = new Intent(context, CommandService.class);
        // Requests a sync of LOCATION data from DataProviderRegistry, passing false and a null
        // third argument.
        DataProviderRegistry.getInstance().requestSync(false, DataProvider.DataType.LOCATION, null);
    }
}
