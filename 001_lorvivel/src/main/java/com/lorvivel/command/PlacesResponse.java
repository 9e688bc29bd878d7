package com.lorvivel.command;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds each result twice: as a Node2 in places and as a Place in placeResults, at the same
 * index.
 */
public final class PlacesResponse extends ResponseHandler {

    public String htmlAttributions;
    public String nextPageToken;
    /**
     * The lists are created once, so parsing twice appends to earlier results.
     */
    public ArrayList<Node2> places = new ArrayList<>();
    public ArrayList<Place> placeResults = new ArrayList<>();
    public String status;

    @Override
    public final void parseResponse(final String jsonString, final int responseCode) {
        try {

            JSONObject jsonObject = new JSONObject(jsonString);

            status = jsonObject.optString("status");
            // optString gives the JSON text of the attributions array, or "" when it is absent.
            htmlAttributions = jsonObject.optString("html_attributions");
            nextPageToken = jsonObject.optString("next_page_token");

            // "results" is required. Each item also needs "id", "reference" and geometry.location
            // lat and lng. A missing one stops the loop, keeps earlier items and leaves valid
            // true.
            JSONArray jsonArray = jsonObject.getJSONArray("results");

            for (int i = 0; i < jsonArray.length(); i++) {
                final Node2 node = new Node2();

                JSONObject placeJson = jsonArray.getJSONObject(i);

                node.vendor = "location";

                node.name = placeJson.optString("name");
                node.googlePlaceId = placeJson.getString("id");
                // Null when vicinity is absent, while the Place gets "" instead.
                node.formattedAddress = placeJson.optString("vicinity", null);
                // nodeGroup holds the place's "reference" value.
                node.nodeGroup = placeJson.getString("reference");

                node.vendor = "location";
                node.nodeType = "location";

                node.imageUrl = MapUrlBuilder.buildStaticMapUrl(placeJson.getJSONObject("geometry").getJSONObject("location").getDouble("lat"), placeJson.getJSONObject("geometry").getJSONObject("location").getDouble("lng"));
                node.active = false;

                GeoLocation geoLocation = new GeoLocation();
                geoLocation.longitude = placeJson.getJSONObject("geometry").getJSONObject("location").getDouble("lng");
                geoLocation.latitude = placeJson.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
                node.location = geoLocation;


                // The Place below reads only fields already read for the node, so both lists
                // always stay the same length.
                places.add(node);

                Place singlePlace = new Place();
                singlePlace.formattedAddress = placeJson.optString("vicinity");
                singlePlace.name = placeJson.optString("name");
                singlePlace.googleId = placeJson.getString("id");
                singlePlace.lat = placeJson.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
                singlePlace.lon = placeJson.getJSONObject("geometry").getJSONObject("location").getDouble("lng");

                placeResults.add(singlePlace);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
