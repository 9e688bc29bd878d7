/*
 * Tracks the device's current place as a PlaceEvent stored as JSON under KEY_CURRENT_PLACE in the
 * LOCATION_HELPER_PREFS preferences. updateLocation loads the stored place, or a placeholder when
 * none exists, and matches the new fix against stored location nodes within 60 m. With no node
 * nearby, it falls back to a 50 m raw-distance test. It saves the result on every call, but
 * broadcasts the old and new place inside the app and calls the onPlaceChanged hook only on a
 * change or the first update. onPlaceChanged and startLocationService are the points a subclass
 * can override.
 */
package com.lorvivel.core;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorvivel.android.object.Node2;
import com.lorvivel.android.object.PlaceInfo;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.gms.BasePriority;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentPlaceManager {
	protected static CurrentPlaceManager instance = null;

	public static CurrentPlaceManager getInstance() {
		if (instance == null) {
			instance = new CurrentPlaceManager();
		}

		return instance;
	}

	public void savePlace(Context context, PlaceEvent curPlace) {
		// commit writes synchronously, so a following loadCurrentPlace sees the new value.
		context.getSharedPreferences("LOCATION_HELPER_PREFS", Context.MODE_PRIVATE).edit().putString("KEY_CURRENT_PLACE", curPlace.toJson().toString()).commit();
	}

	public void clearPlace(Context context) {
		// Clears every key in the preferences file, not just the current place.
		context.getSharedPreferences("LOCATION_HELPER_PREFS", Context.MODE_PRIVATE).edit().clear().commit();
	}

	public void updateLocation(final Context context, final double latitude, final double longitude) {
		// Must be evaluated before savePlace below, since saving makes hasCurrentPlace true.
		boolean isFirstPlaceUpdate = !hasCurrentPlace(context);
		// Never null: a missing or unparsable saved place yields the placeholder built in
		// loadCurrentPlace.
		PlaceEvent oldPlace = CurrentPlaceManager.loadCurrentPlace(context);
		PlaceEvent newPlace = (PlaceEvent) oldPlace.reconstruct(context);
		ArrayList<Node2> nearbyLocations = LorvivelHelper.getNearbyLocations(context, longitude, latitude, 60.0d);
		boolean locationChanged = false;
		if (!nearbyLocations.isEmpty()) {
			// Takes the first match in the node table's order, which is not necessarily the
			// closest.
			Node2 loc = nearbyLocations.get(0);
			Node2 currentOldLoc = oldPlace.locationNode;
			if (currentOldLoc != null) {
				// Switching to a different node restarts the place's startTime. Staying at the
				// same node only moves endTime forward, so the stay's duration grows.
				if (!loc.equals(currentOldLoc)) {
					newPlace.startTime = System.currentTimeMillis();
					locationChanged = true;
				}
			} else {
				// A previous place without a node counts as a change, but startTime keeps whatever
				// value it carried over.
				locationChanged = true;
			}
			newPlace.setLocationNode(loc);
			newPlace.endTime = System.currentTimeMillis();
		} else {
			double oldLong = oldPlace.longitude;
			double oldLat = oldPlace.latitude;
			double dist = PlaceUtils.distanceMeters(oldLat, oldLong, latitude, longitude);
			// Example: a fix 30 m from the stored coordinates only extends endTime. A fix 50 m or
			// more away starts a new coordinate-only place with fresh start and end times.
			if (dist >= 50.0f) {
				newPlace.startTime = System.currentTimeMillis();
				newPlace.endTime = System.currentTimeMillis();

				PlaceInfo pi = new PlaceInfo();
				pi.latitude = latitude;
				pi.longitude = longitude;
				newPlace.setPlace(pi);

				locationChanged = true;
			}

			newPlace.endTime = System.currentTimeMillis();
		}

		savePlace(context, newPlace);
		// The broadcast goes out before the hook runs, and both see the already saved newPlace.
		if (locationChanged || isFirstPlaceUpdate) {
			broadcastPlaceChange(context, oldPlace, newPlace, isFirstPlaceUpdate);
			onPlaceChanged(context, newPlace);
		}
	}

	private void broadcastPlaceChange(Context context, PlaceEvent oldPlace, PlaceEvent newPlace, boolean isFirstPlaceUpdate) {
		Intent placeChangedIntent = new Intent("com.lorvivel.weave.ACTION_PLACE_CHANGED");
		if (oldPlace != null) {
			placeChangedIntent.putExtra("com.lorvivel.weave.EXTRA_OLD_PLACE", oldPlace.toJson().toString());
		}
		if (newPlace != null) {
			placeChangedIntent.putExtra("com.lorvivel.weave.EXTRA_NEW_PLACE", newPlace.toJson().toString());
		}
		placeChangedIntent.putExtra("com.lorvivel.weave.EXTRA_IS_FIRST_PLACE_UPDATE", isFirstPlaceUpdate);
		// Limits delivery to receivers inside this app's own package.
		placeChangedIntent.setPackage(context.getPackageName());
		context.sendBroadcast(placeChangedIntent);
	}

	/**
	 * Called after the place changed or was set for the first time, not on every update.
	 * Does nothing by default.
	 */
	public void onPlaceChanged(Context ctx, PlaceEvent place) {
	}

	public boolean hasCurrentPlace(Context ctx) {
		String saved = ctx.getSharedPreferences("LOCATION_HELPER_PREFS", Context.MODE_PRIVATE).getString("KEY_CURRENT_PLACE", null);
		// An empty saved string counts as having no current place.
		return saved != null && !TextUtils.isEmpty(saved);
	}

	public static PlaceEvent loadCurrentPlace(Context context) {
		PlaceEvent savedPlace = null;
		String place = context.getSharedPreferences("LOCATION_HELPER_PREFS", Context.MODE_PRIVATE).getString("KEY_CURRENT_PLACE", null);
		if (place != null) {
			try {
				// On a parse error, savedPlace stays null and the placeholder below is used
				// instead.
				savedPlace = (PlaceEvent) TimelineEventFactory.create(context, new JSONObject(place));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (savedPlace == null) {
			savedPlace = new PlaceEvent();
			savedPlace.startTime = System.currentTimeMillis();
			savedPlace.endTime = System.currentTimeMillis();
			savedPlace.calculatedOnClient = true;

			PlaceInfo pi = new PlaceInfo();
			// Double.MAX_VALUE is outside any valid coordinate range, which marks the placeholder
			// as not being a real position.
			pi.latitude = Double.MAX_VALUE;
			pi.longitude = Double.MAX_VALUE;
			savedPlace.setPlace(pi);
		}

		return savedPlace;
	}

	public void requestLocation(Context context, BasePriority.PriorityLevel accuracy) {
		Intent serviceIntent = new Intent(context, LorvivelService.class);
		startLocationService(serviceIntent, context, accuracy);
	}

	/**
	 * Protected so that a subclass can change the intent or how it is delivered. The accuracy enum
	 * travels as a Serializable extra.
	 */
	protected void startLocationService(Intent serviceIntent, Context context, BasePriority.PriorityLevel accuracy) {
		serviceIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 39);
		serviceIntent.putExtra("com.lorvivel.android.EXTRA_ACCURACY", accuracy);
		context.startService(serviceIntent);
	}
}
