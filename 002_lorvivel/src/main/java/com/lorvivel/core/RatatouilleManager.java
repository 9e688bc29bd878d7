package com.lorvivel.core;

import com.lorvivel.ratatouille.Node;
import com.lorvivel.ratatouille.OnRatatouilleFinishedListener;
import com.lorvivel.ratatouille.Ratatouille;
import com.lorvivel.ratatouille.RatatouilleClientCallback;
import com.lorvivel.ratatouille.RatatouilleConfig;
import com.lorvivel.ratatouille.RatatouilleEvent;
import com.lorvivel.ratatouille.RatatouillePersistence;
import com.lorvivel.ratatouille.RatatouilleResult;
import com.lorvivel.ratatouille.channels.ActivityRecognitionChannelData;
import com.lorvivel.ratatouille.channels.ActivityRecognitionData;
import com.lorvivel.ratatouille.channels.LocationChannelData;
import com.lorvivel.ratatouille.channels.RatatouilleChannelName;
import com.lorvivel.ratatouille.channels.RouterChannelData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the recognizer (Ratatouille) for EventTracker: processData hands the activities or the
 * router to its channels and runs it; what the recognizer calls back goes to the DataStore
 * (deleteEvents logs, insertEvent takes the detected events, getSnapshots gives the nodes,
 * clearTables requests channels, insertFeatures keeps the recognizer's state).
 */
public class RatatouilleManager {

    private final Ratatouille ratatouille;
    private DataStore store;

    public RatatouilleManager(DataStore store, FeaturesPerMinute startState, String platform) {
        this.store = store;
        JSONObject config = new JSONObject();
        try {
            config.put("platform", platform);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RatatouillePersistence persistence = startState == null ? null
                : new RatatouillePersistence(ActivityStateStore.toJson(null, startState));
        ratatouille = new Ratatouille(callback, new RatatouilleConfig(config), persistence);
    }

    /**
     * Later callbacks of the recognizer go to the given store.
     */
    public void processData(DataBundle dataBundle, DataStore store) {
        this.store = store;
        List<ActivityRecord2> activities = dataBundle.getActivities();
        if (activities != null && !activities.isEmpty()) {
            ArrayList<ActivityRecognitionData> data = new ArrayList<ActivityRecognitionData>();
            for (ActivityRecord2 activity : activities) {
                ArrayList<ActivityRecognitionData> subActivities = null;
                List<SubActivity> subs = activity.getSubActivities();
                if (subs != null && !subs.isEmpty()) {
                    subActivities = new ArrayList<ActivityRecognitionData>();
                    for (SubActivity sub : subs) {
                        subActivities.add(new ActivityRecognitionData(sub.getType(), sub.getConfidence(), activity.getTimestamp(), null));
                    }
                }
                data.add(new ActivityRecognitionData(activity.getType(), activity.getConfidence(), activity.getTimestamp(), subActivities));
            }
            ratatouille.updateChannelData(RatatouilleChannelName.ActivityRecognition, new ActivityRecognitionChannelData(data), null);
        }
        RouterData router = dataBundle.getRouterData();
        if (router != null) {
            ratatouille.updateChannelData(RatatouilleChannelName.Router, new RouterChannelData(router.getMac(),
                    router.getNetworkName(), router.isConnected(), router.getSignalStrength(), router.getTimestamp()), null);
        }
        ratatouille.executeAsync(new OnRatatouilleFinishedListener() {
            @Override
            public void onFinish(RatatouilleResult ratatouilleResult) {
                callback.notifyStateChanged(ratatouilleResult);
            }
        });
    }

    private final RatatouilleClientCallback callback = new RatatouilleClientCallback() {

        @Override
        public void logMessage(String msg) {
            store.deleteEvents(msg);
        }

        @Override
        public void notifyEvent(RatatouilleEvent ratatouilleEvent) {
            Event event = new Event();
            event.setName(ratatouilleEvent.getEventCode());
            event.setCategory(ratatouilleEvent.getName());
            event.setValue(ratatouilleEvent.getConfidence());
            event.setTimestamp(ratatouilleEvent.getTimestamp());
            event.setProperties(ratatouilleEvent.getMetadata());
            store.insertEvent(event);
        }

        @Override
        public Node[] getNodes() {
            SnapshotCollection snapshots = store.getSnapshots();
            if (snapshots == null || snapshots.getSnapshots() == null || snapshots.getSnapshots().isEmpty()) {
                return null;
            }
            List<Snapshot> list = snapshots.getSnapshots();
            Node[] nodes = new Node[list.size()];
            for (int i = 0; i < nodes.length; i++) {
                // Node2 holds its name in getId, its lorvivel id in getCategory, its mac in
                // getSubtype and its label in getDescription.
                Snapshot snapshot = list.get(i);
                nodes[i] = new Node();
                nodes[i].setNodeId(snapshot.getCategory());
                nodes[i].setName(snapshot.getId());
                nodes[i].setDeviceName(snapshot.getId());
                nodes[i].setNodeType(snapshot.getType());
                nodes[i].setMacAddress(snapshot.getSubtype());
                nodes[i].setLabel(snapshot.getDescription());
                nodes[i].setLatitude(snapshot.getLatitude());
                nodes[i].setLongitude(snapshot.getLongitude());
            }
            return nodes;
        }

        @Override
        public void requestChannels(String[] channelName) {
            // The store names its channels in lower camel case ("visibleAccessPoints").
            String[] channels = null;
            if (channelName != null) {
                channels = new String[channelName.length];
                for (int i = 0; i < channelName.length; i++) {
                    channels[i] = Character.toLowerCase(channelName[i].charAt(0)) + channelName[i].substring(1);
                }
            }
            store.clearTables(channels);
        }

        @Override
        public void persist(RatatouillePersistence persistence) {
            FeaturesPerMinute features = ActivityStateStore.fromJson(null, persistence.toJson());
            if (features.getTimestamp() == 0) {
                features.setTimestamp(System.currentTimeMillis() / 1000);
            }
            store.insertFeatures(features);
        }

        @Override
        public void requestGetExactLocation() {
            // The latest location of the last five minutes, in seconds as the store reads them.
            long now = System.currentTimeMillis() / 1000;
            List<LocationFeature> locations = store.getLocations(now - 300, now);
            if (locations != null && !locations.isEmpty()) {
                LocationFeature location = locations.get(locations.size() - 1);
                ratatouille.updateChannelData(RatatouilleChannelName.Location, new LocationChannelData(location.getLatitude(),
                        location.getLongitude(), location.getAccuracy() != null ? location.getAccuracy() : 0, location.getTimestamp()), null);
            }
        }

        @Override
        public void notifyStateChanged(RatatouilleResult ratatouilleResult) {
            store.deleteEvents("Ratatouille state " + ratatouilleResult);
        }
    };
}
