package com.lorvivel.core;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Requests behind the pickers: the Google Places nearby search and its next pages (answered as a
 * PlacesSearchParser), and a device node's OAuth URL from the server (an OAuthUrlParser). Results
 * come back on the main thread; each request carries the caller's tag, so it can be cancelled.
 */
public class NodeRequester {

    public interface NodeRequestCallback {
        void onSuccess(ResultParser result);

        void onFailure(Exception e);
    }

    private static NodeRequester instance = null;
    private final Context context;

    private NodeRequester(Context context) {
        this.context = context.getApplicationContext();
    }

    public static NodeRequester create(Context context) {
        return new NodeRequester(context);
    }

    public static synchronized NodeRequester getInstance(Context context) {
        if (instance == null) {
            instance = new NodeRequester(context);
        }
        return instance;
    }

    /**
     * Places within 1000 m of the point; coordinates are sent with four decimals (about 11 m).
     */
    public void requestNearby(double latitude, double longitude, NodeRequestCallback callback, Object tag) {
        String url = ApiConfig.googlePlacesUrl + "nearbysearch/json?location="
                + String.format(Locale.US, "%.4f", latitude) + "," + String.format(Locale.US, "%.4f", longitude)
                + "&radius=1000&sensor=false&key=" + ApiConfig.googleApiKey;
        requestPlaces(url, tag, true, callback);
    }

    public void requestNextPage(Object tag, String pageToken, boolean shouldCache, NodeRequestCallback callback) {
        String url = ApiConfig.googlePlacesUrl + "nearbysearch/json?pagetoken=" + pageToken
                + "&radius=1000&sensor=false&key=" + ApiConfig.googleApiKey;
        requestPlaces(url, tag, shouldCache, callback);
    }

    /**
     * GET api/nodes/{lorvivelId} on the SDK server; the answer's "oauth_url" is where the device
     * authorisation starts.
     */
    public void request(String lorvivelId, Object tag, final NodeRequestCallback callback) {
        LorvivelJsonRequest request = new LorvivelJsonRequest(PreferencesManager.getInstance(context), Request.Method.GET,
                ApiConfig.apiBaseUrl + "api/nodes/" + lorvivelId, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        OAuthUrlParser parser = new OAuthUrlParser();
                        parser.parseResponse(response.toString(), response.optInt("status_code", 0));
                        callback.onSuccess(parser);
                    }
                }, new FailureListener(callback));
        request.setShouldCache(false);
        request.setTag(tag);
        RequestManager.getInstance(context).getRequestQueue().add(request);
    }

    private void requestPlaces(String url, Object tag, boolean shouldCache, final NodeRequestCallback callback) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        PlacesSearchParser parser = new PlacesSearchParser();
                        parser.parseResponse(response.toString(), 200);
                        callback.onSuccess(parser);
                    }
                }, new FailureListener(callback));
        request.setShouldCache(shouldCache);
        request.setTag(tag);
        RequestManager.getInstance(context).getRequestQueue().add(request);
    }

    private static class FailureListener implements Response.ErrorListener {
        private final NodeRequestCallback callback;

        FailureListener(NodeRequestCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            callback.onFailure(error);
        }
    }
}
