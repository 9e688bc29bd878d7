/*
 * Keeps the device's current place as JSON in a private preferences file and decides, for each
 * location fix, whether the place has changed. updateLocation loads the stored place, or a
 * placeholder when none is stored. It matches the fix against known places within 60 m; failing a
 * match, it treats a move of 50 m or more as a new drafted place. It then saves the result. On a
 * change or on the first update, it broadcasts the old and new places within this package and
 * calls the overridable onPlaceChanged hook. requestLocation asks LorvivelService for a fix, and
 * one lazily created instance is shared.
 */
package com.lorvivel.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lorvivel.android.object.Node2;
import com.lorvivel.android.object.PlaceDraft;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.gms.BasePriority;
import com.lorvivel.command.CurrentPlace;
import com.lorvivel.command.PlaceSerializer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentPlaceTracker {
  protected static CurrentPlaceTracker instance = null;

  /**
   * The lazy creation is not synchronized.
   */
  public static CurrentPlaceTracker getInstance() {
    if (CurrentPlaceTracker.instance == null) {
      CurrentPlaceTracker.instance = new CurrentPlaceTracker();
    }
    return CurrentPlaceTracker.instance;
  }

  /**
   * commit() writes synchronously, so a loadCurrentPlace that follows sees the new value.
   */
  public void saveCurrentPlace(Context context, CurrentPlace currentPlace) {
    SharedPreferences sharedPref = context.getSharedPreferences("LOCATION_HELPER_PREFS", Context.MODE_PRIVATE);
    sharedPref.edit().putString("KEY_CURRENT_PLACE", currentPlace.toJson().toString()).commit();
  }

  /**
   * clear() wipes the whole preferences file, not just the current-place key. Afterwards
   * hasCurrentPlace is false and loadCurrentPlace returns a placeholder.
   */
  public void clearCurrentPlace(Context context) {
    SharedPreferences sharedPref = context.getSharedPreferences("LOCATION_HELPER_PREFS", Context.MODE_PRIVATE);
    sharedPref.edit().clear().commit();
  }

  public void updateLocation(Context context, double lat, double lng) {
    // Must be computed before saving, because saveCurrentPlace below always stores something and
    // would make this check true.
    boolean isFirstPlaceUpdate = !hasCurrentPlace(context);
    boolean placeChanged = false;
    // Never null: loadCurrentPlace falls back to a placeholder.
    CurrentPlace oldCurrentPlace = loadCurrentPlace(context);
    CurrentPlace newCurrentPlace = (CurrentPlace) oldCurrentPlace.copy(context);
    // The first node in the handler's order is taken below, which is not necessarily the nearest
    // one within 60 m.
    ArrayList<Node2> nearbyPlaces = AppStateHelper.getNearbyPlaces(context, lng, lat, 60);
    if (!nearbyPlaces.isEmpty()) {
      Node2 currentNode = nearbyPlaces.get(0);
      // A change is a different node by equals(), or a node where there was none before. The same
      // node is still set again and rechecked, but placeChangedTime is kept.
      if (oldCurrentPlace.currentNode != null) {
        if (!currentNode.equals(oldCurrentPlace.currentNode)) {
          placeChanged = true;
          newCurrentPlace.placeChangedTime = System.currentTimeMillis();
        }
      } else {
        placeChanged = true;
        newCurrentPlace.placeChangedTime = System.currentTimeMillis();
      }
      newCurrentPlace.setNode(currentNode);
      newCurrentPlace.lastCheckedTime = System.currentTimeMillis();
    } else {
      // With no known place nearby, the fix is compared with the stored coordinates. Example: 40 m
      // away only refreshes lastCheckedTime, while 55 m away replaces the place with a draft at
      // the fix.
      if (PlaceUtils.distanceMeters(oldCurrentPlace.lat, oldCurrentPlace.lng, lat, lng) >= 50) {
        placeChanged = true;
        newCurrentPlace.placeChangedTime = System.currentTimeMillis();
        newCurrentPlace.lastCheckedTime = System.currentTimeMillis();
        PlaceDraft currentPlaceDraft = new PlaceDraft();
        currentPlaceDraft.lat = lat;
        currentPlaceDraft.lng = lng;
        newCurrentPlace.setDraft(currentPlaceDraft);

      }
      newCurrentPlace.lastCheckedTime = System.currentTimeMillis();
    }

    saveCurrentPlace(context, newCurrentPlace);
    // The first update is broadcast even when placeChanged is false.
    if (placeChanged || isFirstPlaceUpdate) {
      broadcastPlaceChange(context, oldCurrentPlace, newCurrentPlace, isFirstPlaceUpdate);
      onPlaceChanged(context, newCurrentPlace);
    }
  }

  /**
   * setPackage limits delivery to this app's own receivers. Each place is sent as a JSON string.
   */
  private void broadcastPlaceChange(Context context, CurrentPlace oldCurrentPlace, CurrentPlace newCurrentPlace, boolean isFirstPlaceUpdate) {
    Intent placeChangeIntent = new Intent("com.lorvivel.weave.ACTION_PLACE_CHANGED");
    if (oldCurrentPlace != null) {
      placeChangeIntent.putExtra("com.lorvivel.weave.EXTRA_OLD_PLACE", oldCurrentPlace.toJson().toString());
    }
    if (newCurrentPlace != null) {
      placeChangeIntent.putExtra("com.lorvivel.weave.EXTRA_NEW_PLACE", newCurrentPlace.toJson().toString());
    }
    placeChangeIntent.putExtra("com.lorvivel.weave.EXTRA_IS_FIRST_PLACE_UPDATE", isFirstPlaceUpdate);
    placeChangeIntent.setPackage(context.getPackageName());
    context.sendBroadcast(placeChangeIntent);
  }

  /**
   * Checks only for a non-empty string, so an unparsable value still counts as present, even
   * though loadCurrentPlace would return a placeholder for it.
   */
  public boolean hasCurrentPlace(Context context) {
    SharedPreferences sharedPref = context.getSharedPreferences("LOCATION_HELPER_PREFS", Context.MODE_PRIVATE);
    String jsonCurrentPlace = sharedPref.getString("KEY_CURRENT_PLACE", null);
    if (jsonCurrentPlace == null || TextUtils.isEmpty(jsonCurrentPlace)) {
      return false;
    } else
      return true;
  }

  /**
   * Falls back to a placeholder when the key is missing or the JSON fails to parse. The
   * placeholder is marked isNew, has both times set to now and holds draft coordinates of
   * Double.MAX_VALUE, which lie outside any valid latitude or longitude.
   */
  public static CurrentPlace loadCurrentPlace(Context context) {
    CurrentPlace place = null;
    SharedPreferences sharedPref = context.getSharedPreferences("LOCATION_HELPER_PREFS", Context.MODE_PRIVATE);
    String jsonCurrentPlace = sharedPref.getString("KEY_CURRENT_PLACE", null);
    if (jsonCurrentPlace != null) {
      try {
        // The cast assumes the stored JSON deserializes to a CurrentPlace.
        place = (CurrentPlace) PlaceSerializer.deserialize(context, new JSONObject(jsonCurrentPlace));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    if (place == null) {
      place = new CurrentPlace();
      place.placeChangedTime = System.currentTimeMillis();
      place.lastCheckedTime = System.currentTimeMillis();
      place.isNew = true;
      PlaceDraft placeDraft = new PlaceDraft();
      placeDraft.lat = Double.MAX_VALUE;
      placeDraft.lng = Double.MAX_VALUE;
      place.setDraft(placeDraft);
    }
    return place;
  }

  /**
   * Sends command code 39 to LorvivelService, with the priority level as the accuracy extra.
   */
  public void requestLocation(Context context, BasePriority.PriorityLevel priorityLevel) {
    Intent intent = new Intent(context, LorvivelService.class);
    startLocationService(intent, context, priorityLevel);
  }

  /**
   * Fills the command and accuracy extras into a caller-supplied intent before starting the
   * service.
   */
  protected void startLocationService(Intent intent, Context context, BasePriority.PriorityLevel priorityLevel) {
    intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 39);
    intent.putExtra("com.lorvivel.android.EXTRA_ACCURACY", priorityLevel);
    context.startService(intent);
  }

  /**
   * Empty hook, called right after each place-change broadcast; subclasses can override it.
   */
  public void onPlaceChanged(Context context, CurrentPlace currentPlace) {

  }
}
