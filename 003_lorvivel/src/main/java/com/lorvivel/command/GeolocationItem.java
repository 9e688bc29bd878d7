package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.android.object.GeoLocation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A timeline item carrying a list of geolocations under the "geolocation" key.
 */
public class GeolocationItem extends com.lorvivel.core.TimelineEvent {

    private ArrayList<GeoLocation> geolocations = new ArrayList<GeoLocation>();

    public GeolocationItem(Context appContext, JSONObject jsonObj, boolean isAggregatedCommand) {
        super(appContext, jsonObj, isAggregatedCommand);

        JSONArray subscriptionsArray = jsonObj.optJSONArray("geolocation");
        if (subscriptionsArray != null) {
            // An element that fails to parse is skipped and the others are kept.
            for (int i = 0; i < subscriptionsArray.length(); i++) {
                try {
                    GeoLocation geo = GeoLocation.fromJson(subscriptionsArray.getJSONObject(i));
                    geolocations.add(geo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = super.toJson();
        // An empty list leaves the key out rather than writing an empty array, so [] does not
        // survive a round trip.
        if (geolocations.size() != 0) {
            JSONArray array = new JSONArray();
            for (GeoLocation geo : geolocations) {
                array.put(geo.toJson());
            }
            try {
                result.put("geolocation", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
