package com.lorvivel.command;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

public final class LocationUtils {
    /**
     * Distance in metres on the WGS84 ellipsoid, taken from results[0].
     */
    public static float distanceMeters(double aLatitude, double aLongitude, double zLatitude, double zLongitude) {
        float[] results = new float[1];
        Location.distanceBetween(aLatitude, aLongitude, zLatitude, zLongitude, results);
        return results[0];
    }

    /**
     * Blocks the calling thread for up to ten seconds. A NaN latitude marks "not found", so the
     * result is null when the lookup yields nothing or does not finish in time.
     */
    public static Node2 findPlace(final Context context, PlaceRequest request) {
        final Place place = new Place();
        place.lat = Double.NaN;
        final boolean[] done = new boolean[1];
        if (!TextUtils.isEmpty(request.placeId)) {
            PlacesManager.getInstance(context).fetchPlace(request.placeId, new PlacesManager.PlaceCallback() {
                @Override
                public final void onPlace(Place place1) {
                    // A null place leaves the NaN latitude, which makes the method return null.
                    if (place1 != null) {
                        place.lat = place1.lat;
                        place.lon = place1.lon;
                        place.googleId = place1.googleId;
                        place.name = place1.name;
                        place.formattedAddress = place1.formattedAddress;
                    }
                    synchronized (place) {
                        done[0] = true;
                        place.notifyAll();
                    }
                }
            });
        } else {
            place.lat = request.latitude;
            place.lon = request.longitude;
            place.formattedAddress = request.address;
            synchronized (place) {
                done[0] = true;
                place.notifyAll();
            }
        }
        // Wait up to ten seconds for the place lookup to complete.
        synchronized (place) {
            try {
                if (!done[0]) {
                    place.wait(10000);
                }
            } catch (InterruptedException e) {
            }
        }
        // An interrupt ends the wait early, and the place is read as it stands.
        return Double.isNaN(place.lat) ? null : EventBroadcasts.createPlaceItem(place, false);
    }
}
