package com.lorvivel.command;

import android.content.Context;
import android.location.Location;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs nearby search into places and details, following next-page tokens. It also builds
 * autocomplete and details URLs and parses their replies. Every search request is tagged with lock
 * so load() can cancel them.
 */
final class PlaceAutocompleteSearch extends PlacesManager {
    static PlaceAutocompleteSearch instance;
    AuthenticationManager placesClient;
    ArrayList<Node2> places = new ArrayList<>();
    ArrayList<Place> details = new ArrayList<>();
    final Object lock = new Object();
    private final int maxRetries = 3;

    PlaceAutocompleteSearch(Context context) {
        super(context);
        placesClient = AuthenticationManager.getInstance(context);
    }

    @Override
    public final ArrayList<Node2> getPlaces() {
        return places;
    }

    @Override
    public final void onLocationUpdate(Location location) {
        // The state is set before the null check, so a null location still leaves state 1 and
        // sends no request.
        setState(context, 1);
        if (location == null) {
            return;
        }
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        AuthenticationManager authenticationManager = placesClient;
        Object obj = lock;
        AuthenticationManager.AuthenticationListener callback = new AuthenticationManager.AuthenticationListener() {
            @Override
            public final void onResponse(ResponseHandler responseHandler) {
                ArrayList<Node2> nodes;
                PlacesResponse placesInstance = (PlacesResponse) responseHandler;
                // A non-empty first page replaces earlier results, and an empty page leaves them
                // in place.
                if ((nodes = placesInstance.places) != null && nodes.size() > 0) {
                    places.clear();
                    places.addAll(nodes);
                    details.clear();
                    details.addAll(placesInstance.placeResults);
                    if (listener != null) {
                        listener.onPlaces();
                    }
                } else {
                    setState(context, 3);
                }
                // "OK" or "ZERO_RESULTS" with a token goes on to the next page. Any other outcome
                // ends with state 3.
                if (placesInstance.status.equalsIgnoreCase("OK") || placesInstance.status.equalsIgnoreCase("ZERO_RESULTS")) {
                    if (placesInstance.nextPageToken == null || placesInstance.nextPageToken.equalsIgnoreCase("")) {
                        setState(context, 3);
                    } else {
                        // Each new token starts with a retry budget of 3.
                        fetchNextPage(placesInstance.nextPageToken, 3);
                    }
                    return;
                }
                setState(context, 3);
            }

            @Override
            public final void onError(Exception exception) {
                exception.printStackTrace();
                setState(context, 3);
            }
        };
        // Four decimals of a degree give roughly 11 m of precision, and the dot comes from
        // Locale.US.
        final String longitude = String.format(Locale.US, "%.4f", new Object[]{Double.valueOf(lon)});
        final String latitude = String.format(Locale.US, "%.4f", new Object[]{Double.valueOf(lat)});
        String url = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?location=" + latitude + "," + longitude;
        url += "&sensor=false";
        url += "&types=" + NetworkUtils.join(authenticationManager.placeTypes, "|");
        url += "&rankby=distance";
        url += "&key=" + MapUrls.apiKey;
        VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(url, 0).withTag(obj).withSuccessListener(new SuccessBodiesNode2(authenticationManager, callback)).withErrorListener(new ControllerDelegateImpl(authenticationManager, callback));
        NetworkRequestWrapper.enqueue(authenticationManager.requestController.getQueue(), builder.build());
    }


    /**
     * Fetches one more page and appends it to the current results. retriesLeft counts the retries left when
     * the service answers INVALID_REQUEST for this token.
     */
    private void fetchNextPage(final String pageToken, final int retriesLeft) {
        setState(context, 2);
        AuthenticationManager authenticationManager = placesClient;
        Object obj = lock;
        AuthenticationManager.AuthenticationListener callback = new AuthenticationManager.AuthenticationListener() {
            @Override
            public final void onResponse(ResponseHandler responseHandler) {
                ArrayList<Node2> nodes;
                PlacesResponse placesInstance = (PlacesResponse) responseHandler;
                if ((nodes = placesInstance.places) != null && nodes.size() > 0) {
                    details.addAll(placesInstance.placeResults);
                    places.addAll(nodes);
                    if (listener != null) {
                        listener.onPlaces();
                    }
                }
                // Paging stops at an empty token. INVALID_REQUEST repeats the same token with retriesLeft
                // falling 3, 2, 1, 0, so there are at most four requests. Any other status leaves
                // the state unchanged.
                if (placesInstance.status.equalsIgnoreCase("OK")) {
                    if (placesInstance.nextPageToken == null || placesInstance.nextPageToken.equalsIgnoreCase("")) {
                        setState(context, 3);
                    } else {
                        fetchNextPage(placesInstance.nextPageToken, 3);
                    }
                } else if (placesInstance.status.equalsIgnoreCase("INVALID_REQUEST") && pageToken != null && !pageToken.equalsIgnoreCase("")) {
                    if (retriesLeft > 0) {
                        fetchNextPage(pageToken, retriesLeft - 1);
                    } else {
                        setState(context, 3);
                    }
                }
            }

            @Override
            public final void onError(Exception exception) {
                exception.printStackTrace();
            }
        };
        VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2("https://maps.googleapis.com/maps/api/place/nearbysearch/json?pagetoken=" + pageToken + "&sensor=false&key=" + MapUrls.apiKey + "&radius=1000", 0).withTag(obj).withSuccessListener(new NextPageSuccessListener(authenticationManager, callback)).withErrorListener(new ErrorBodiesFailureListener(authenticationManager, callback));
        NetworkRequestWrapper.enqueue(authenticationManager.requestController.getQueue(), builder.build());
    }

    @Override
    public final void load() {
        ImageRequestManager instance = ImageRequestManager.getInstance(context);
        // Cancels every request on this queue that carries the lock tag.
        instance.getRequestQueue().cancelAll(lock);
    }

    @Override
    public final ArrayList<PlaceSummary> parsePlaces(JSONObject jSONObject) {
        ArrayList<PlaceSummary> arrayList = new ArrayList<>();
        try {
            // A malformed prediction stops the loop, and the entries parsed before it are
            // returned.
            JSONArray jSONArray = jSONObject.getJSONArray("predictions");
            for (int i = 0; i < jSONArray.length(); i++) {
                String string = jSONArray.getJSONObject(i).getString("description");
                String string2 = jSONArray.getJSONObject(i).getString("place_id");
                arrayList.add(new PlaceSummary(string, string2, jSONArray.getJSONObject(i).getString("id")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    @Override
    protected final String buildPlacesUrl(String keyWords) {
        // Only the input is URL-encoded. Null is returned if UTF-8 encoding is unsupported.
        String str = null;
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("https://maps.googleapis.com/maps/api/place/autocomplete/json?");
            stringBuilder.append("sensor=false&key=").append(LorvivelEndpoints.mapsApiKey);
            stringBuilder.append("&input=").append(URLEncoder.encode(keyWords, "utf8"));
            str = stringBuilder.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    @Override
    protected final String buildPlaceUrl(String placeId) {
        // The place id is appended as given, without encoding.
        return "https://maps.googleapis.com/maps/api/place/details/json?placeid=" + placeId + "&key=" + LorvivelEndpoints.mapsApiKey;
    }

    @Override
    protected final Place parsePlace(JSONObject jSONObject) {
        // A missing geometry or location gives null. Name, place_id and address fall back to empty
        // strings through optString.
        Place place = null;
        try {
            JSONObject jSONObject2 = jSONObject.getJSONObject("result");
            double lng = jSONObject2.getJSONObject("geometry").getJSONObject("location").getDouble("lng");
            double lat = jSONObject2.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
            String optString = jSONObject2.optString("name");
            String optString2 = jSONObject2.optString("place_id");
            String optString3 = jSONObject2.optString("formatted_address");
            place = new Place();
            place.name = optString;
            place.formattedAddress = optString3;
            place.googleId = optString2;
            place.lon = lng;
            place.lat = lat;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return place;
    }
}
