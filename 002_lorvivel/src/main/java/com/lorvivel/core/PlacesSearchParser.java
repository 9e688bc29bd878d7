package com.lorvivel.core;

import com.lorvivel.android.object.Node2;
import com.lorvivel.android.object.PlaceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One page of a Google Places search: its status ("OK", "ZERO_RESULTS", "INVALID_REQUEST"...),
 * the token of the next page, and each result as a location node and as a PlaceInfo.
 */
public class PlacesSearchParser extends ResultParser {
    public String status = "";
    public String nextPageToken;
    public ArrayList<Node2> places = new ArrayList<Node2>();
    public ArrayList<PlaceInfo> placeSummaries = new ArrayList<PlaceInfo>();

    /**
     * A result without geometry is skipped.
     */
    @Override
    public void parseResponse(String response, int statusCode) {
        try {
            JSONObject json = new JSONObject(response);
            status = json.optString("status");
            nextPageToken = json.optString("next_page_token", null);
            JSONArray results = json.optJSONArray("results");
            for (int i = 0; results != null && i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                JSONObject location = result.optJSONObject("geometry") != null ? result.getJSONObject("geometry").optJSONObject("location") : null;
                if (location == null) {
                    continue;
                }
                PlaceInfo place = new PlaceInfo();
                place.name = result.optString("name");
                place.googleId = result.optString("place_id");
                place.formattedAddress = result.optString("formatted_address", result.optString("vicinity"));
                JSONArray photos = result.optJSONArray("photos");
                place.photoReference = photos != null && photos.length() > 0 ? photos.getJSONObject(0).optString("photo_reference") : "";
                place.latitude = location.optDouble("lat", 0);
                place.longitude = location.optDouble("lng", 0);
                placeSummaries.add(place);
                places.add(LorvivelHelper.toLocation(place, false));
            }
            success = statusCode >= 200 && statusCode < 300;
        } catch (JSONException e) {
            success = false;
        }
    }
}
