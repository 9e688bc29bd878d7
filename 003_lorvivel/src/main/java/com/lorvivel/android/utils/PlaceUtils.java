/*
 * Place helpers: straight-line distances, resolving a PlaceInfo into a node while blocking the
 * caller, and adding a labelled user place, either with a given address or one found by reverse
 * geocoding, with the node created on a background thread.
 */
package com.lorvivel.android.utils;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.text.TextUtils;

import com.lorvivel.android.database.NodeTableHandler;
import com.lorvivel.android.object.Label;
import com.lorvivel.android.object.Node2;
import com.lorvivel.android.object.PlaceDraft;
import com.lorvivel.android.object.PlaceInfo;
import com.lorvivel.resources.place.AddPlaceCallback;
import com.lorvivel.resources.place.PlaceNode;
import com.lorvivel.command.LorvivelManager;

import java.util.ArrayList;
import java.util.List;

public final class PlaceUtils {
  /**
   * Location.distanceBetween writes the distance in meters to the first array element.
   */
  public static float distanceMeters(double lat1, double lng1, double lat2, double lng2) {
    float[] result = new float[1];
    Location.distanceBetween(lat1, lng1, lat2, lng2, result);
    return result[0];
  }

  // Blocks for up to 10 seconds while the place details are resolved.
  public static Node2 buildPlaceFromInfo(final Context context, final PlaceInfo placeInfo) {
    // A NaN latitude marks "not resolved". It stays NaN when the lookup returns null or the
    // callback does not arrive within the wait.
    final PlaceDraft placeDraft = new PlaceDraft();
    placeDraft.lat = Double.NaN;
    final boolean[] done = new boolean[1];
    if (TextUtils.isEmpty(placeInfo.googleId)) {
      placeDraft.lat = placeInfo.latitude;
      placeDraft.lng = placeInfo.longitude;
      placeDraft.address = placeInfo.formattedAddress;
      // done is set under the same monitor used for waiting, so a notify that comes before the
      // wait is not lost; the wait is skipped instead.
      synchronized (placeDraft) {
        done[0] = true;
        placeDraft.notifyAll();
      }
    } else {
      com.lorvivel.core.PlacesApi.getInstance(context).fetchPlace(placeInfo.googleId, new com.lorvivel.core.PlacesApi.PlaceCallback() {
        @Override
        public void onPlace(PlaceInfo foundPlace) {
          if(foundPlace != null) {
            placeDraft.lat = foundPlace.latitude;
            placeDraft.lng = foundPlace.longitude;
            placeDraft.address = foundPlace.formattedAddress;
            placeDraft.id = foundPlace.googleId;
          }
          // Fields written in the callback are read after the waiting thread reacquires this
          // monitor.
          synchronized (placeDraft) {
            done[0] = true;
            placeDraft.notifyAll();
          }
        }
      });
    }

    synchronized (placeDraft) {
      try {
        // A single if, not a loop: an interrupt or early wakeup continues at once, and the NaN
        // check decides the outcome.
        if (!done[0]) {
          placeDraft.wait(10000L);
        }
      } catch (InterruptedException e) {
        // dont care
      }
    }

    if (Double.isNaN(placeDraft.lat)) {
      return null;
    }

    if (placeDraft == null) {
      return null;
    }

    // Built as non-injected, so name and address become the place id, or the address when there is
    // no id.
    return AppStateHelper.createPlaceNode(placeDraft, false);
  }

  public static void addPlace(final Context context, final Label label, double lat, double lng, final String optionalAddress, final String placeName, final AddPlaceCallback callback) {
    // A non-empty address skips reverse geocoding entirely.
    if (!TextUtils.isEmpty(optionalAddress)) {
      addPlaceDirect(context, lat, lng, optionalAddress, placeName, label, callback);
    } else {
      com.lorvivel.core.ReverseGeocoder.create(context).lookupAddress(lat, lng, new com.lorvivel.core.ReverseGeocoder.AddressCallback() {
        @Override
        public void onAddressResult(List<Address> addresses) {
          String address = "";
          if (addresses == null || addresses.isEmpty()) {
            callback.onFailure();
            return;
          }
          // Joins every address line of the first result with ", " and trims the trailing
          // delimiter. Example: "1 Main St" and "Springfield" become "1 Main St, Springfield". A
          // maximum index of -1 means the result has no lines, which is reported as a failure.
          if (addresses.get(0).getMaxAddressLineIndex() >= 0) {
            String delimeter = ", ";
            for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
              address += addresses.get(0).getAddressLine(i) + delimeter;
            }
            address = address.substring(0, address.length() - delimeter.length());
            addPlaceDirect(context, lat, lng, address, placeName, label, callback);
          } else {
            callback.onFailure();
          }
        }
      });
    }
  }

  /**
   * The label list is attached before the node is created and is assigned again to the returned
   * node before it is saved locally.
   */
  private static void addPlaceDirect(final Context context, double lat, double lng, String address, String placeName, final Label label, final AddPlaceCallback callback) {
    PlaceDraft placeDraft = new PlaceDraft();
    placeDraft.lat = lat;
    placeDraft.lng = lng;
    placeDraft.name = placeName;
    placeDraft.address = address;

    final Node2 node = AppStateHelper.createPlaceNode(placeDraft, true);
    final ArrayList<Label> labels = new ArrayList<>();
    labels.add(label);
    node.labels = labels;

    // Node creation runs on a new thread, so onSuccess and onFailure are called on that worker
    // thread, not the main thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        LorvivelManager lorvivelManager = LorvivelManager.getInstance();
        Node2 resultNode = lorvivelManager.createNode(context, node, "inject_by_developer");
        if (resultNode != null) {
          com.lorvivel.core.PlaceLabelRequest.attachLabelToPlace(context, resultNode, label);
          resultNode.labels = labels;
          NodeTableHandler nodeTableHandler = NodeTableHandler.getInstance(context);
          nodeTableHandler.save(resultNode, context);
          // The caller receives the returned node's address, lorvivelId and createdAt.
          callback.onSuccess(new PlaceNode(resultNode.address, resultNode.lorvivelId, resultNode.createdAt));
        }else {
          callback.onFailure();
        }
      }
    }).start();
  }
}
