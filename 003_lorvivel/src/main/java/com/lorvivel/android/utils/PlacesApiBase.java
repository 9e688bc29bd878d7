/*
 * Abstract base for a place-search backend. Subclasses supply the URL builders and JSON parsers;
 * the base runs GET requests through the shared Volley queue and passes parsed results, or null,
 * to optional callbacks. It also holds a listener and an int state, and sends a broadcast when the
 * state is set. getInstance delegates to PlacesApiProvider.
 */
package com.lorvivel.android.utils;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.object.Node2;
import com.lorvivel.android.object.PlaceDraft;
import com.lorvivel.command.ApiRequest2;
import com.lorvivel.command.NetworkManager;
import com.lorvivel.command.SettingsStore;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class PlacesApiBase {

  public static PlacesApiBase getInstance(Context context){
    return PlacesApiProvider.getInstance(context);
  }

  public interface PlaceCallback {
    void onPlace(PlaceDraft place) ;
  }

  public interface PlacesCallback {
    void onPlaces(ArrayList<PlaceEntry> places);
  }

  public void setListener(PlacesListener listener) {
    this.listener = listener;
  }

  protected PlacesListener getListener() {
    return listener;
  }

  public abstract void stopUpdates();
  public abstract void onLocationUpdate(Location location);
  public abstract ArrayList<Node2> getPlaces();

  private PlacesListener listener;
  /**
   * Starts at 3; only setState changes it.
   */
  private int state = 3;

  protected abstract String buildSearchUrl(String query);
  protected abstract String buildNearbyUrl(String query);
  protected abstract ArrayList<PlaceEntry> parsePlaceList(JSONObject payload);
  protected abstract PlaceDraft parsePlace(JSONObject payload);

  private Context context;

  /**
   * Each instance has its own tag object, so cancelRequests affects only this instance's tagged
   * requests.
   */
  protected Object requestTag = new Object();

  /**
   * A null URL triggers an immediate, synchronous null callback and sends no request. On a
   * response, whatever parsePlaceList returns is passed on, null included; errors also yield null.
   */
  public final void findPlaces(String query, final PlacesCallback callback) {
    String url = buildSearchUrl(query);
    if (url == null) {
      if (callback != null) {
        callback.onPlaces(null);
      }
      return;
    }
    ApiRequest2 apiReq = new ApiRequest2 (SettingsStore.getInstance(getContext()), Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        ArrayList<PlaceEntry> result = parsePlaceList(response);
        if (callback != null) {
          callback.onPlaces(result);
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        if (callback != null) {
          callback.onPlaces(null);
        }
      }
    });

    apiReq.setTag (requestTag);
    NetworkManager.getInstance(getContext()).getRequestQueue().add(apiReq);
  }

  /**
   * The URL comes from buildNearbyUrl(id). This request gets no tag, so cancelRequests cannot
   * cancel it.
   */
  public final void findPlace(String id, final PlaceCallback callback) {
    String url = buildNearbyUrl(id);
    if (url == null) {
      if (callback != null) {
        callback.onPlace(null);
      }
      return;
    }

    ApiRequest2 apiReq = new ApiRequest2(SettingsStore.getInstance(getContext()), Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        PlaceDraft result = parsePlace(response);
        if (callback != null) {
          callback.onPlace(result);
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        if (callback != null) {
          callback.onPlace(null);
        }
      }
    });

    NetworkManager.getInstance(getContext()).getRequestQueue().add(apiReq);
  }


  /**
   * Cancels only requests tagged with requestTag, which are the ones started by findPlaces.
   */
  public final void cancelRequests() {
    NetworkManager.getInstance(getContext()).getRequestQueue().cancelAll(requestTag);
  }
  
  /**
   * The broadcast carries no extras, so receivers cannot read the new state from it. It is
   * implicit and not limited to a package.
   */
  public void setState(Context context, int state) {
    this.state = state;
    Intent intent = new Intent("com.lorvivel.android.ACTION_PLACES_UTIL_STATE_CHANGED");
    context.sendBroadcast(intent);
  }

  /**
   * Immutable holder for one search result: an id, a name and a type.
   */
  public static class PlaceEntry {
    public PlaceEntry(String placeId, String placeName, String placeType) {
      this.placeId = placeId;
      this.placeName = placeName;
      this.placeType = placeType;
    }

    private String placeId;
    private String placeName;
    private String placeType;

    public String getPlaceId(){
      return  placeId;
    }

    public String getPlaceName(){
      return  placeName;
    }

    public String getPlaceType(){
      return  placeType;
    }
  }

  /**
   * Stores the context as given; it is used for the SettingsStore and NetworkManager lookups.
   */
  protected PlacesApiBase(Context context) {
    this.context = context;
  }

  protected Context getContext() {
    return context;
  }
}
