/*
 * A singleton PlacesApi subclass that fetches nearby places through NodeRequester when the
 * location changes and follows next-page tokens. Results are collected in two parallel lists:
 * predictions holds Node2 entries and details holds PlaceInfo entries. The first page replaces
 * both lists, later pages append to them, and the listener's onStart fires after each non-empty
 * page. Progress is reported through setState with the values 1, 2 and 3. Every request shares
 * requestTag2, so refresh can cancel the whole chain. The class also builds Places autocomplete
 * and details URLs and parses their JSON.
 */
package com.lorvivel.core;

import android.content.Context;
import android.location.Location;

import com.lorvivel.android.object.Node2;
import com.lorvivel.android.object.PlaceInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PlacesSearch extends PlacesApi {

    /**
     * Retry budget for one page token when the service answers INVALID_REQUEST; each new token
     * starts again from this value.
     */
    private final int maxRetries = 3;
    /**
     * Tag on every nearby and next-page request, which refresh uses to cancel them together.
     */
    private final Object requestTag2 = new Object();
    private static PlacesSearch instance;

    private NodeRequester placesApi;
    /**
     * getPlaces returns this list itself, not a copy, so callers see later page additions.
     */
    private ArrayList<Node2> predictions = new ArrayList<Node2>();
    private ArrayList<PlaceInfo> details = new ArrayList<PlaceInfo>();

    public static PlacesSearch getInstance2(Context context) {
        if (instance == null) {
            instance = new PlacesSearch(context);
        }

        return instance;
    }

    private PlacesSearch(Context context) {
        super(context);
        placesApi = NodeRequester.create(context);
    }

    @Override
    public ArrayList<Node2> getPlaces() {
        return predictions;
    }

    @Override
    public void onLocationChanged(Location location) {
        // State 1 is set before the null check, so a null location still sets it before onStop.
        this.setState(getContext(), 1);

        if (location == null) {
            if (getListener() != null) {
                getListener().onStop();
            }

            return;
        }

        fetchNearbyPlaces(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void refresh() {
        // Only cancels queued requests; the collected lists are left unchanged.
        RequestManager.getInstance(getContext()).getRequestQueue().cancelAll(requestTag2);
    }

    private void fetchNearbyPlaces(double latitude, double longitude) {
        final NodeRequester.NodeRequestCallback requestCallback = new NodeRequester.NodeRequestCallback() {
            @Override
            public void onSuccess(ResultParser result) {
                PlacesSearchParser parser = (PlacesSearchParser) result;
                ArrayList<Node2> places = parser.places;
                // An empty first page leaves the earlier results in place and sets state 3.
                if (places != null && places.size() > 0) {
                    predictions.clear();
                    predictions.addAll(places);
                    details.clear();
                    details.addAll(parser.placeSummaries);
                    if (getListener() != null) {
                        getListener().onStart();
                    }
                } else {
                    setState(getContext(), 3);
                }

                // Pagination continues only for OK or ZERO_RESULTS with a non-empty token, and
                // each new token gets the full maxRetries budget.
                if ((parser.status.equalsIgnoreCase("OK") || parser.status.equalsIgnoreCase("ZERO_RESULTS"))) {
                    if(parser.nextPageToken != null && parser.nextPageToken.equalsIgnoreCase("") == false) {
                        retryPlacesQuery(parser.nextPageToken, maxRetries);
                    } else {
                        setState(getContext(), 3);
                    }
                } else {
                    setState(getContext(), 3);
                }
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                setState(getContext(), 3);
                if (getListener() != null) {
                    getListener().onStop();
                }
            }
        };

        placesApi.requestNearby(latitude, longitude, requestCallback, requestTag2);
    }

    private void retryPlacesQuery(final String pageToken, final int retry) {
        // State 2 is set before each page request, including retries of the same token.
        this.setState(getContext(), 2);

        placesApi.requestNextPage(requestTag2, pageToken, false, new NodeRequester.NodeRequestCallback() {
            @Override
            public void onSuccess(ResultParser result) {
                PlacesSearchParser parser = (PlacesSearchParser) result;
                ArrayList<Node2> places = parser.places;

                if (places != null && places.size() > 0) {
                    details.addAll(parser.placeSummaries);
                    predictions.addAll(places);
                    if (getListener() != null) {
                        getListener().onStart();
                    }
                }
                // INVALID_REQUEST retries the same token with one less retry. Starting from 3 the
                // calls go 2, 1, 0, and at 0 state 3 is set, so one token gets at most four
                // requests.
                if (parser.status.equalsIgnoreCase("INVALID_REQUEST") && pageToken != null && pageToken.equalsIgnoreCase("") == false) {
                    if (retry > 0) {
                        retryPlacesQuery(pageToken, retry - 1);
                    } else {
                        setState(getContext(), 3);
                    }

                } else if (parser.status.equalsIgnoreCase("OK")) {
                    // An OK page with a further token starts that token with a fresh budget;
                    // without one, the chain ends with state 3.
                    if(parser.nextPageToken != null && parser.nextPageToken.equalsIgnoreCase("") == false) {
                        retryPlacesQuery(parser.nextPageToken, maxRetries);
                    } else {
                        setState(getContext(), 3);
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public ArrayList<PlaceEntry> parsePlaces(final JSONObject searchResults) {
        // Reads the predictions array. A JSONException, such as an entry lacking id, ends parsing
        // and returns the entries read before it.
        ArrayList<PlaceEntry> predictions = new ArrayList<PlaceEntry>();
        try {
            JSONArray predsJsonArray = searchResults.getJSONArray("predictions");
            for (int i = 0; i < predsJsonArray.length(); i++) {
                String description = predsJsonArray.getJSONObject(i).getString("description");
                String placeId = predsJsonArray.getJSONObject(i).getString("place_id");
                String id = predsJsonArray.getJSONObject(i).getString("id");
                predictions.add(new PlaceEntry(description, placeId, id));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return predictions;
    }

    @Override
    protected String buildNearbyUrl(String query) {
        String url = null;
        try {
            // The query is URL-encoded as UTF-8, and the method returns null if that encoding is
            // rejected.
            url = ApiConfig.googlePlacesUrl + "autocomplete/json?sensor=false&key=" + ApiConfig.googleApiKey + "&input=" + URLEncoder.encode(query, "utf8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    @Override
    protected String buildPlaceDetailsUrl(String placeId) {
        return ApiConfig.googlePlacesUrl + "details/json?placeid=" + placeId
                + "&key=" + ApiConfig.googleApiKey ;
    }

    @Override
    protected PlaceInfo parsePlace(JSONObject jobj) {
        try {
            // The lat and lng values under result.geometry.location are required, and if either is
            // missing the method returns null. The name, place_id and formatted_address fields are
            // optional.
            JSONObject jsonObj = jobj.getJSONObject("result");
            double longitude = jsonObj.getJSONObject("geometry").getJSONObject("location").getDouble("lng");
            double latitude = jsonObj.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
            String name = jsonObj.optString("name");
            String id = jsonObj.optString("place_id");
            String formattedAddress = jsonObj.optString("formatted_address");
            PlaceInfo place = new PlaceInfo();
            place.name = name;
            place.formattedAddress = formattedAddress;
            place.googleId = id;
            place.longitude = longitude;
            place.latitude = latitude;
            return place;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }



}
