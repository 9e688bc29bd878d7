/*
 * Builds the combined result list for a place search in the background. The list holds the current
 * place (unless a saved location sits on it), saved location nodes filtered by the query, and
 * text-search results from PlacesApi. Nearby API places come through a PlacesApi listener, which
 * drops the entry matching the current place and any within 25 m of a saved location before
 * notifying the callback. The places field is shared by that listener, the reverse-geocoding
 * callback and deliverResults, which appends it on the main thread. Text search blocks the
 * background thread for up to 10 seconds.
 */
package com.lorvivel.core;

import android.Manifest;
import android.location.Address;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lorvivel.android.object.Node2;
import com.lorvivel.android.object.PlaceInfo;
import com.lorvivel.android.statealert.StateAlertManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PlaceSearchTask extends AsyncTask<BaseSearchParams, Void, ArrayList<Object>> {
    private BaseSearchParams request;
    /**
     * Set by the PlacesApi listener and set to null when a query is given. deliverResults appends
     * it only when non-null.
     */
    private ArrayList<Node2> places;

    /**
     * Filled by reverse-geocoding results for a PlaceEvent that lacked a name or subtype, and read
     * back for the same PlaceEvent.
     */
    HashMap<PlaceEvent, String> addressCache = new HashMap<>();

    protected ArrayList<Object> runSearch(BaseSearchParams ... params) {
        Thread.currentThread().setName(getClass().getSimpleName());

        request = params[0];

        ArrayList<Object> result = new ArrayList<>();
        // Saved locations are read once and used both to filter API places and as result entries.
        ArrayList<Node2> locations = NodeTable.getInstance(request.context).getNodesByType(request.context, "location");

        // The current-place section runs only when openPermissionDialog returns false. The
        // saved-location and text-search sections below run either way.
        if (!StateAlertManager.getInstance().openPermissionDialog(request.context,
                new String[]{ Manifest.permission.ACCESS_FINE_LOCATION })) {
            if (TextUtils.isEmpty(request.query)) {
                CurrentPlaceManager.getInstance();
                final PlaceEvent place = CurrentPlaceManager.loadCurrentPlace(request.context);

                if (place != null && place.hasValidCoordinates()) {
                    if (TextUtils.isEmpty(place.nodeName) || TextUtils.isEmpty(place.placeSubtype)) {
                        // The address arrives through a callback. If it is cached by the time of
                        // the check below, it fills placeSubtype.
                        resolveAddress(place);
                    }

                    final PlacesApi placesApi = PlacesApi.getInstance(request.context);
                    placesApi.setListener(new ResultCallback() {
                        @Override
                        public void onStart() {
                            // The API list is filtered in place, so the same filtered list is what
                            // deliverResults later appends.
                            places = placesApi.getPlaces();

                            // Remove the place that matches the current location
                            Node2 nearest = findNearestPlace(place, places);
                            if (nearest != null) {
                                places.remove(nearest);
                            }

                            // Remove places that are near the user's saved locations.
                            Iterator<Node2> iter = places.iterator();
                            while (iter.hasNext()) {
                                Node2 current = iter.next();
                                if (isNearAnyPlace(current, locations)) {
                                    iter.remove();
                                }
                            }

                            request.callback.onNodesUpdated(places);
                        }

                        @Override
                        public void onStop() {
                        }
                    });

                    placesApi.refresh();
                    placesApi.onLocationChanged(place.toLocation());

                    // The current place is added only when it has no locationNode or no saved
                    // location lies within 25 m of it.
                    Node2 nearest = place.locationNode != null ?
                            findNearestPlace(place, NodeTable.getInstance(request.context).getNodesByType(request.context, "location")) : null;
                    if (nearest == null) {
                        if (TextUtils.isEmpty(place.nodeName) || TextUtils.isEmpty(place.placeSubtype)) {
                            String address = addressCache.get(place);
                            if (address != null) {
                                place.placeSubtype = address;
                            }
                        }
                        result.add(place);
                    }
                }
            } else {
                places = null;
            }
        }

        // Saved locations are skipped when mode is 2. With an empty query all of them are added;
        // otherwise only names containing the query ignoring case, e.g. "Home Office" matches
        // "office".
        if (request.mode != 2) {
            if (TextUtils.isEmpty(request.query)) {
                result.addAll(locations);
            } else {
                for (Node2 location : locations) {
                    String name = location.getName();
                    if (!TextUtils.isEmpty(name) && name.toLowerCase().contains(request.query.toLowerCase())) {
                        result.add(location);
                    }
                }
            }
        }

        // Add the text search results
        result.addAll(searchByName(request.query));

        // The result order is the current place, then saved locations, then text results. Nearby
        // places are appended after this in deliverResults.
        return result;
    }

    protected void deliverResults(ArrayList<Object> result) {
        super.onPostExecute(result);

        if (isCancelled()) {
            return;
        }

        // places is null when a query was given or when the listener never ran.
        if (places != null) {
            result.addAll(places);
        }
        request.callback.onItemsLoaded(result);
    }

    @Override
    protected void onPostExecute(ArrayList<Object> o) {
        deliverResults(o);
    }

    @Override
    protected ArrayList<Object> doInBackground(BaseSearchParams... objects) {
        return runSearch(objects);
    }

    /**
     * Searches places by text, waiting up to 10 seconds for the results.
     *
     * @param text query to search.
     * @return The fetched places results.
     */
    protected ArrayList<PlaceInfo> searchByName(String text) {
        final ArrayList<PlaceInfo> results = new ArrayList<>();
        // A one-element array lets the anonymous callback set a flag the waiting code can read.
        final boolean[] done = { false };

        PlacesApi placesApi = PlacesApi.getInstance(request.context);
        placesApi.cancelRequests();
        placesApi.fetchPlaces(text, new PlacesApi.PlacesCallback() {
            @Override
            public void onPlaces(ArrayList<PlacesApi.PlaceEntry> entries) {
                // The done flag is set and notifyAll called under the same lock the waiting thread
                // holds while checking.
                synchronized (results) {
                    if (entries != null) {
                        // Create the results
                        for (PlacesApi.PlaceEntry entry : entries) {
                            results.add(new PlaceInfo(entry.getTitle(), entry.getAddress(), entry.getSubtitle()));
                        }
                    }
                    done[0] = true;
                    results.notifyAll();
                }
            }
        });

        synchronized (results) {
            try {
                // Checking done under the lock means a callback that finished before this point is
                // not waited on. The wait ends after 10000 ms even if no results came, returning
                // whatever has arrived.
                if (!done[0]) {
                    results.wait(10000);
                }
            } catch(InterruptedException e ) {
            }
            // A copy is returned, so entries the callback adds after a timeout do not change the
            // caller's list.
            return new ArrayList<>(results);
        }
    }

    /**
     * Returns the first location within 25 m in list order, which is not necessarily the closest
     * one.
     */
    private Node2 findNearestPlace(PlaceEvent currentPlace, ArrayList<Node2> locations) {
        if (currentPlace == null) {
            return null;
        }

        for (int i = 0; i < locations.size(); i++) {
            Node2 node = locations.get(i);
            float distance = PlaceUtils.distanceMeters(currentPlace.latitude, currentPlace.longitude, node.getLatitude(), node.getLongitude());
            if (distance <= 25) {
                return node;
            }
        }
        return null;
    }

    private boolean isNearAnyPlace(Node2 place, ArrayList<Node2> allPlace) {
        boolean gisDeleted = false;
        // A null or empty list means nothing is near, so the place is kept.
        if (allPlace == null || allPlace.isEmpty()) {
            return false;
        }

        for (Node2 node : allPlace) {
            float distance = PlaceUtils.distanceMeters(place.getLatitude(), place.getLongitude(), node.getLatitude(), node.getLongitude());
            if (distance <= 25) {
                gisDeleted = true;
                break;
            }
        }
        return gisDeleted;
    }

    private void resolveAddress(final PlaceEvent event) {
        ReverseGeocoder.create(request.context).lookupAddress(event.latitude, event.longitude,
                new ReverseGeocoder.AddressCallback() {
                    @Override
                    public void onAddressResult(List<Address> list) {
                        if (list == null || list.isEmpty()) {
                            return;
                        } else {
                            String address = "";
                            // A negative index means no address lines, so the address stays empty
                            // and is not cached.
                            int addressIdx = list.get(0).getMaxAddressLineIndex();
                            if (addressIdx >= 0) {
                                String COMMA = ", ";
                                for (int i = 0; i <= addressIdx; i++) {
                                    address += list.get(0).getAddressLine(i) + COMMA;
                                }
                                // The trailing separator is stripped, e.g. lines "1 Main St" and
                                // "Springfield" give "1 Main St, Springfield".
                                address = address.substring(0, address.length() - COMMA.length());
                            }

                            // The first nearby place is patched only when its coordinates exactly
                            // equal the event's.
                            if (places != null && !places.isEmpty() &&
                                    places.get(0).getLatitude() == event.latitude &&
                                    places.get(0).getLongitude() == event.longitude) {
                                Node2 place = places.get(0);
                                place.formattedAddress = address;
                                places.set(0, place);
                                request.callback.onNodesLoaded(places);
                            } else if (!TextUtils.isEmpty(address)) {
                                // Empty addresses are never cached.
                                addressCache.put(event, address);
                            }
                        }
                    }
                });
    }
}
