package com.lorvivel.command;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.command.PlacesManager.PlaceSummary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Background search that builds one list for the listener from the saved place, stored location
 * nodes and remote place results, then appends nearby places in onPostExecute.
 */
public final class NodeSearchTask extends AsyncTask<BaseSearchTask, Void, ArrayList<Object>> {
    BaseSearchTask params;
    HashMap<PlaceEvent, String> addresses;
    ArrayList<Node2> nodes;
    
    public NodeSearchTask() {
        this.addresses = new HashMap<PlaceEvent, String>();
    }
    
    // Waits up to 10 seconds for the remote places lookup to deliver its results.
    private ArrayList<PlaceRequest> searchRemote(String query) {
        final ArrayList<PlaceRequest> result = new ArrayList<PlaceRequest>();
        final boolean[] done = { false };
        // Pending requests on the shared manager are cancelled before this query is sent.
        PlacesManager placesManager;
        (placesManager = PlacesManager.getInstance(params.activity)).cancelRequests();
        placesManager.fetchPlaces(query, new PlacesManager.PlacesCallback() {
            @Override
            public final void onPlaces(ArrayList<PlaceSummary> summaries) {
                final ArrayList<PlaceRequest> arrayList = result;
                // notifyAll is called while holding the same list monitor that wait() below holds.
                // A null summary list still wakes the waiter, with an empty result.
                synchronized (arrayList) {
                    if (summaries != null) {
                        for (PlaceSummary summary : summaries) {
                            result.add(new PlaceRequest(summary.id, summary.address, summary.name));
                        }
                    }
                    done[0] = true;
                    result.notifyAll();
                }
            }
        });
        synchronized (result) {
            try {
                // On timeout or interrupt the list is returned as it stands, which may be empty.
                if (!done[0]) {
                    result.wait(10000L);
                }
            } catch (InterruptedException ignored) {}
            return new ArrayList<PlaceRequest>(result);
        }
    }
    
    // Returns the first node within 25 meters of the given place.
    static Node2 findNearestNode(PlaceEvent nearToPlace, ArrayList<Node2> fromNodes) {
        // A null place matches nothing. fromNodes must not be null.
        if (nearToPlace == null) {
            return null;
        }
        // The first node in list order within range wins, not the closest one.
        for (int i = 0; i < fromNodes.size(); ++i) {
            Node2 node2 = fromNodes.get(i);
            double latitude = node2.getLatitude();
            double longitude = node2.getLongitude();
            // The 25 meter bound is inclusive.
            if (LocationUtils.distanceMeters(nearToPlace.latitude, nearToPlace.longitude, latitude, longitude) <= 25.0f) {
                return node2;
            }
        }
        return null;
    }
    
    @Override
    protected final void onPostExecute(final ArrayList<Object> localData) {
        super.onPostExecute(localData);
        // A cancelled task never reaches the listener.
        if (!this.isCancelled()) {
            // Nearby places loaded during the search follow the search results. They stay null
            // when the query was not empty.
            if (this.nodes != null) {
                localData.addAll(this.nodes);
            }
            this.params.listener.onItemsLoaded(localData);
        }
    }
    
    @Override
    protected final ArrayList<Object> doInBackground(final BaseSearchTask... array) {
        Thread.currentThread().setName(this.getClass().getSimpleName());
        this.params = array[0];
        final ArrayList<Object> results = new ArrayList<Object>();
        // Stored location nodes are read once and used both to filter nearby places and for the
        // final list.
        final ArrayList<Node2> byNodeType = NodeTableHandler.getInstance(this.params.activity).findByNodeType(this.params.activity, "location");
        // The saved-place and nearby-places branch is skipped whenever openPermissionDialog
        // returns true.
        if (!StateAlertManager.getInstance().openPermissionDialog(this.params.activity, new String[] { "android.permission.ACCESS_FINE_LOCATION" })) {
            // An empty query shows the saved place and nearby places. A non-empty query clears
            // nodes so nothing extra is appended.
            if (TextUtils.isEmpty(this.params.query)) {
                final PlaceEvent savedPlace = LocationHelper.getInstance().loadSavedPlace(this.params.activity);
                // Double.MAX_VALUE in either coordinate marks a saved place with no position.
                if (savedPlace != null && savedPlace.latitude != Double.MAX_VALUE && savedPlace.longitude != Double.MAX_VALUE) {
                    // Reverse geocoding runs only when the name or the formatted address is
                    // missing.
                    if (TextUtils.isEmpty(savedPlace.nodeName) || TextUtils.isEmpty(savedPlace.formattedAddress)) {
                        final NodeSearchTask task = this;
                        final AddressGeocoder geocoder = new AddressGeocoder(this.params.activity);
                        final AddressGeocoder.AddressCallback addressCallback = new AddressGeocoder.AddressCallback() {
                            @Override
                            public final void onAddressesFound(List<Address> addresses) {
                                String str = "";
                                if (addresses != null && !addresses.isEmpty()) {
                                    // getMaxAddressLineIndex returns -1 for an address with no
                                    // lines, which leaves str empty.
                                    final int maxAddressLineIndex = addresses.get(0).getMaxAddressLineIndex();
                                    if (maxAddressLineIndex >= 0) {
                                        final String separator = ", ";
                                        for (int i = 0; i <= maxAddressLineIndex; ++i) {
                                            str += addresses.get(0).getAddressLine(i) + separator;
                                        }
                                        // Drops the trailing separator: lines "A" and "B" give "A,
                                        // B, ", then "A, B".
                                        str = str.substring(0, str.length() - separator.length());
                                    }
                                    // If the first loaded place sits at exactly the saved
                                    // coordinates, that node takes the address and the listener is
                                    // told at once. Otherwise the address is kept for the saved
                                    // place.
                                    if (task.nodes != null && !task.nodes.isEmpty() && task.nodes.get(0).getLatitude() == savedPlace.latitude && task.nodes.get(0).getLongitude() == savedPlace.longitude) {
                                        final Node2 node2 = task.nodes.get(0);
                                        node2.formattedAddress = str;
                                        task.nodes.set(0, node2);
                                        task.params.listener.onNodesLoaded(task.nodes);
                                        return;
                                    }
                                    if (!TextUtils.isEmpty(str)) {
                                        // Keyed by this PlaceEvent instance and read back below
                                        // with the same object.
                                        task.addresses.put(savedPlace, str);
                                    }
                                }
                            }
                        };
                        List<Address> found = null;
                        try {
                            if (Geocoder.isPresent()) {
                                // getFromLocation blocks, which doInBackground allows. Only one
                                // result is requested.
                                found = new Geocoder(geocoder.context, Locale.getDefault()).getFromLocation(savedPlace.latitude, savedPlace.longitude, 1);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Also called with null when nothing was found or geocoding failed.
                        // addresses then stays unchanged.
                        addressCallback.onAddressesFound(found);
                    }
                    final PlacesManager instance = PlacesManager.getInstance(this.params.activity);
                    // This replaces any earlier listener on the shared manager.
                    instance.listener = new PlacesLoadListener() {
                        @Override
                        public final void onComplete() {
                            NodeSearchTask.this.nodes = instance.getPlaces();
                            final Node2 nearestNode = findNearestNode(savedPlace, NodeSearchTask.this.nodes);
                            if (nearestNode != null) {
                                // The place matching the saved place is removed so it is not
                                // listed twice.
                                NodeSearchTask.this.nodes.remove(nearestNode);
                            }
                            // Drop places that lie within 25 meters of an already saved location node.
                            final Iterator<Node2> iterator = NodeSearchTask.this.nodes.iterator();
                            while (iterator.hasNext()) {
                                final Node2 node2 = iterator.next();
                                boolean b = false;
                                if (byNodeType != null && !byNodeType.isEmpty()) {
                                    final Iterator<Node2> iterator2 = byNodeType.iterator();
                                    while (true) {
                                        if (!iterator2.hasNext()) {
                                            break;
                                        }
                                        final Node2 node3 = iterator2.next();
                                        if (LocationUtils.distanceMeters(node2.getLatitude(), node2.getLongitude(), node3.getLatitude(), node3.getLongitude()) <= 25.0f) {
                                            b = true;
                                            break;
                                        }
                                    }
                                }
                                if (b) {
                                    iterator.remove();
                                }
                            }
                            NodeSearchTask.this.params.listener.onNodesUpdated(NodeSearchTask.this.nodes);
                        }
                    };
                    instance.load();
                    instance.onLocationUpdate(savedPlace.toLocation());
                    // The saved place is listed only if it has no node or no stored location node
                    // lies within 25 meters. The table is read again here.
                    if (savedPlace.node == null || findNearestNode(savedPlace, NodeTableHandler.getInstance(this.params.activity).findByNodeType(this.params.activity, "location")) == null) {
                        if ((TextUtils.isEmpty(savedPlace.nodeName) || TextUtils.isEmpty(savedPlace.formattedAddress)) && this.addresses.containsKey(savedPlace)) {
                            savedPlace.formattedAddress = this.addresses.get(savedPlace);
                        }
                        results.add(savedPlace);
                    }
                }
            }
            else {
                this.nodes = null;
            }
        }
        // Type 2 leaves out stored location nodes. Remote results are appended for every type.
        if (this.params.type != 2) {
            if (TextUtils.isEmpty(this.params.query)) {
                results.addAll(byNodeType);
            }
            else {
                for (final Node2 node2 : byNodeType) {
                    // Case-insensitive substring match on the name. Nodes without a name never
                    // match.
                    if (!TextUtils.isEmpty(node2.name) && node2.name.toLowerCase().contains(this.params.query.toLowerCase())) {
                        results.add(node2);
                    }
                }
            }
        }
        // Runs even for an empty query and may block for up to 10 seconds.
        results.addAll(this.searchRemote(this.params.query));
        return results;
    }
}
