/*
 * Abstract base for place search. Subclasses supply the URL builders and JSON parsers. fetchPlaces
 * and fetchPlace send Volley GET requests through NetworkRequestWrapper and pass the parsed result
 * to the callback, or null when there is no URL or the request fails. getInstance returns a shared
 * PlaceAutocompleteSearch. setState stores a new state and announces it with a broadcast.
 */
package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class PlacesManager {
    Context context;
    protected Object requestTag = new Object();
    
    /**
     * Starts at 3 and is written only by setState in this class.
     */
    private int state = 3;
    
    public PlacesLoadListener listener;
    public static interface PlacesCallback {
        void onPlaces(ArrayList<PlaceSummary> places);
    }

    public static interface PlaceCallback {
        void onPlace(Place place);
    }

    public static final class PlaceSummary {
        public String id;
        public String name;
        public String address;
        public PlaceSummary(String id, String name, String address) {
            this.id = id;
            this.name = name;
            this.address = address;
        }
    }

    protected abstract String buildPlacesUrl(String query);

    protected abstract String buildPlaceUrl(String id);

    protected abstract ArrayList<PlaceSummary> parsePlaces(JSONObject json);

    protected abstract Place parsePlace(JSONObject json);

    public final void fetchPlaces(String query, PlacesCallback callback) {
        String url = buildPlacesUrl(query);
        // A null URL reports null at once without a request; this path calls callback directly, so
        // it must not be null here.
        if (url == null) {
            callback.onPlaces(null);
            return;
        }
        VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(url, Request.Method.GET);
        // Tagged so that cancelRequests can cancel search requests; fetchPlace does not tag its
        // requests.
        builder.withTag(requestTag);
        builder.withSuccessListener(new Response.Listener<JSONObject>() {
            public final void onResponse(JSONObject response) {
                // Whatever the subclass parser returns, including null, is passed on unchanged.
                ArrayList summaries = parsePlaces(response);
                if (callback != null) {
                    callback.onPlaces(summaries);
                }
            }
        });
        builder.withErrorListener(new Response.ErrorListener() {
            public final void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    // Any Volley error reaches the caller only as a null list.
                    callback.onPlaces(null);
                }
            }
        });
        NetworkRequestWrapper.enqueue(context.getApplicationContext(), builder.build());
    }

    public final void fetchPlace(final String id, final PlaceCallback callback) {
        String url = buildPlaceUrl(id);
        if (url == null) {
            // Same rule as fetchPlaces: no URL means an immediate null result and no request.
            callback.onPlace(null);
            return;
        }

        VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(url, Request.Method.GET);
        builder.withSuccessListener(new Response.Listener<JSONObject>() {
            public final void onResponse(JSONObject json) {
                Place place = parsePlace(json);
                if (callback != null) {
                    callback.onPlace(place);
                }
            }
        });
        builder.withErrorListener(new Response.ErrorListener() {
            public final void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    // Any Volley error reaches the caller only as a null place.
                    callback.onPlace(null);
                }
            }
        });
        NetworkRequestWrapper.enqueue(context.getApplicationContext(), builder.build());
    }

    public abstract void load();

    public final void cancelRequests() {
        // Cancels every request tagged with requestTag in ImageRequestManager's request queue.
        ImageRequestManager.getInstance(context).getRequestQueue().cancelAll(requestTag);
    }

    protected PlacesManager(Context context) {
        this.context = context;
    }

    public static PlacesManager getInstance(Context context) {
        // The shared instance is created lazily without synchronization and keeps the context from
        // the first call.
        if (PlaceAutocompleteSearch.instance == null) {
            PlaceAutocompleteSearch.instance = new PlaceAutocompleteSearch(context);
        }
        return PlaceAutocompleteSearch.instance;
    }

    public abstract ArrayList<Node2> getPlaces();
    public abstract void onLocationUpdate(Location loc);
    
    public final void setState(final Context context, int newState) {
        this.state = newState;
        // The broadcast carries no extras; it only says the state changed.
        context.sendBroadcast(new Intent("com.lorvivel.android.ACTION_PLACES_UTIL_STATE_CHANGED"));
    }
}
