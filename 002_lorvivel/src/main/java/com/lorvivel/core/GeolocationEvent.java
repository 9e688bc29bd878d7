package com.lorvivel.core;

import android.content.Context;

import com.lorvivel.android.object.GeoLocation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A generic geolocation event
 * <p/>
 * Parent class for WALK, BICYCLING, RUNNING, TRANSIT and DRIVING
 */
public class GeolocationEvent extends TimelineEvent {
    /**
     * Route points, kept in the order of the "geolocation" array.
     */
    private ArrayList<GeoLocation> geolocations = new ArrayList<GeoLocation>();

    /**
     * C'tor. Constructs a new GeolocationEvent a sub-class of TimelineEvent
     *
     * @param context       the context
     * @param obj           {@link JSONObject} the received from backend
     * @param loadSubEvents boolean to toggle whether or not to load related sub-events
     */
    public GeolocationEvent(Context context, JSONObject obj, boolean loadSubEvents) {
        super(context, obj, loadSubEvents);
        JSONArray gols = obj.optJSONArray("geolocation");
        if (gols != null) {
            for (int i = 0; i < gols.length(); i++) {
                // A malformed entry is printed and skipped; the remaining points still load.
                try {
                    GeoLocation gol = GeoLocation.fromJson(gols.getJSONObject(i));
                    this.geolocations.add(gol);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = super.toJson();

        // An empty list writes no "geolocation" key, so an event without points stays without one
        // after a round trip.
        if (geolocations.size() != 0) {
            JSONArray array = new JSONArray();
            for (GeoLocation golocation : geolocations) {
                array.put(golocation.toJson());
            }
            try {
                obj.put("geolocation", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }
}
