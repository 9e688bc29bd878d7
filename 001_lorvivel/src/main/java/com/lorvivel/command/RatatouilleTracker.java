/*
 * Bridges Android device readings and the native Ratatouille context engine, and fans out the
 * events the engine detects. One tracker instance, reached through getInstance, builds the engine
 * with a callback, a config read from the rat_config.json asset and the last persisted engine
 * state. The update methods turn activity, location, charger, Wi-Fi and step readings into channel
 * data for the engine. When the engine reports an event through the callback, it is matched to a
 * stored event definition, wrapped as a NodeIdList and handed to onEventReceived2. That method
 * posts it to the server through CommandService, broadcasts it and any matching child events to
 * subscribed apps, and starts a sync.
 */
package com.lorvivel.command;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.service.CommandService;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.ratatouille.Node;
import com.lorvivel.ratatouille.Ratatouille;
import com.lorvivel.ratatouille.RatatouilleClientCallback;
import com.lorvivel.ratatouille.RatatouilleConfig;
import com.lorvivel.ratatouille.RatatouilleEvent;
import com.lorvivel.ratatouille.RatatouillePersistence;
import com.lorvivel.ratatouille.RatatouilleResult;
import com.lorvivel.ratatouille.channels.ActivityRecognitionChannelData;
import com.lorvivel.ratatouille.channels.ActivityRecognitionData;
import com.lorvivel.ratatouille.channels.ChargerChannelData;
import com.lorvivel.ratatouille.channels.LocationChannelData;
import com.lorvivel.ratatouille.channels.MobileStepsChannelData;
import com.lorvivel.ratatouille.channels.RatatouilleChannelName;
import com.lorvivel.ratatouille.channels.RouterChannelData;
import com.lorvivel.ratatouille.channels.VisibleAccessPointsChannelData;
import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.sdk.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton: the constructor is private, so getInstance is the only way to get an instance, and it
 * always passes the application context.
 */
public final class RatatouilleTracker {

    /**
     * Shared instance, assigned only in getInstance; volatile so a thread that reads it sees the
     * reference once it is set.
     */
    @SuppressLint("StaticFieldLeak")
    public static volatile RatatouilleTracker instance = null;
    /**
     * Monitor held in getInstance around construction, on top of the class lock the synchronized
     * method already holds.
     */
    private static final Object instanceLock = new Object();
    /**
     * Serializes the read-then-schedule step in syncDataToServer, so two events detected at the
     * same time do not both read the stored sync values and decide to schedule.
     */
    static Object syncLock = new Object();
    /**
     * Public and assignable, so every update method checks it for null and logs an error instead
     * of calling into it.
     */
    public Ratatouille ratatouille;
    /**
     * Single way back from the engine to the app: it carries state to persist, node lookups,
     * channel and location requests, state changes and detected events.
     */
    private final RatatouilleClientCallback callback;
    /**
     * Application context; overwritten by every later getInstance call and read by the callback
     * methods through RatatouilleTracker.this.
     */
    public Context context;
    public Logger logger;

    /**
     * Builds the callback first, then sets context and logger, then loads the config and the last
     * persisted state, and only then creates the engine. A failure in the Ratatouille constructor
     * propagates out of getInstance, leaving the instance unset.
     */
    private RatatouilleTracker(Context context) {
        // Every method here runs on behalf of the engine and reaches the tracker's context through
        // the outer instance.
        this.callback = new RatatouilleClientCallback() {
            // Engine state snapshots are written only while the session's force flag for
            // background logs is on; otherwise the snapshot is just logged at debug level and
            // dropped.
            @Override
            public final void persist(RatatouillePersistence ratatouillePersistence) {
                logDebug("persist() called with: ratatouillePersistence = [" + ratatouillePersistence.toJson() + "]");
                if (UserSession.getInstance(RatatouilleTracker.this.context).getShouldSendBackgroundLogForce()) {
                    RatatouilleLogTable.getInstance();
                    Context appContext = RatatouilleTracker.this.context;
                    RatatouilleLogTable.LogEntry logEntry =
                            new RatatouilleLogTable.LogEntry(System.currentTimeMillis() / 1000L, ratatouillePersistence);
                    ContentValues values = new ContentValues();
                    JSONObject persistenceJson = null;
                    RatatouillePersistence persistence = logEntry.persistence;
                    if (persistence != null) {
                        persistenceJson = persistence.toJson();
                    }
                    // Timestamp is stored in whole seconds (5,500 ms becomes 5). The synced flag
                    // is stored as the strings "yes" or "no", and the JSON bundle column is left
                    // unset when the entry holds no persistence.
                    values.put("timestamp", Long.valueOf(logEntry.timestamp));
                    values.put("synced_with_server", logEntry.synced ? "yes" : "no");
                    if (persistenceJson != null) {
                        values.put("column_json_bundle", persistenceJson.toString());
                    }
                    DatabaseHelper.getInstance(appContext).insert("ratatouille_logging", values);
                }
            }

            // Rebuilds the node list from the node table on every call. It returns null, not an
            // empty array, when the table gives null or no rows, and callers such as findNodeById
            // check for that.
            @Override
            public final Node[] getNodes() {
                logDebug("getNodes() called");
                List<Node2> nodes = NodeTableHandler.getInstance(RatatouilleTracker.this.context).getNodes();
                if (nodes != null && nodes.size() != 0) {
                    Node[] nodes1 = new Node[nodes.size()];

                    int i = 0;
                    // Each table row becomes one engine Node. The stored name fills both name and
                    // device name, and lorvivelId becomes the node id that findNodeById compares
                    // against.
                    for (Node2 node : nodes) {
                        Node node1 = new Node();
                        node1.setName(node.name);
                        node1.setDeviceName(node.name);
                        node1.setNodeType(node.nodeType);
                        node1.setMacAddress(node.mac);
                        node1.setIpAddress(node.ip);
                        node1.setNodeId(node.lorvivelId);
                        node1.setLabel(node.getLabelName());
                        node1.setLongitude(node.getLongitude());
                        node1.setLatitude(node.getLatitude());
                        nodes1[i] = node1;
                        i++;
                    }

                    return nodes1;
                } else {
                    return null;
                }
            }

            // State changes are only logged; the tracker keeps none of the result.
            @Override
            public final void notifyStateChanged(RatatouilleResult ratatouilleResult) {
                logDebug("notifyStateChanged() called with: ratatouilleResult = [" + ratatouilleResult + "]");
                ratatouilleResult.toString();
            }

            // Only entries equal to the Router enum's name cause work: each one registers a new
            // visible access point provider of type WIFI. Other channel names are ignored. A null
            // entry in the array would throw on equals. Scan errors are swallowed, and completion
            // is only logged.
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public final void requestChannels(String[] channels) {
                logDebug("requestChannels() called with: channels = [" + Arrays.toString(channels) + "]");
                if (channels != null) {
                    for (String channel : channels) {
                        if (channel.equals(RatatouilleChannelName.Router.name())) {
                            logDebug("requestChannels() called with channel: " + channel + " Start Scan visible access points");
                            DataProviderRegistry.register(new VisibleApDataProvider(RatatouilleTracker.this.context.getApplicationContext(), DataProvider.DataType.WIFI, new ScanListener() {
                                @Override
                                public void onFinished() {
                                    logDebug("requestChannels() called with channel: " + channel + " onScanCompleted()");
                                }

                                @Override
                                public void onError(int errorCode, String errorMsg) {

                                }
                            }));

                        }
                    }
                }
            }

            // Uses the cached fix unless it is at least 60 s old and the last request was at least
            // 300 s ago. Example: now 1,000,000 ms, fix time 900,000 (100 s old) and last request
            // 600,000 (400 s ago) means a fresh fix is requested; with the last request at 800,000
            // (200 s ago), the cached fix goes to the Location channel instead.
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public final void requestGetExactLocation() {
                long currentTime = System.currentTimeMillis();
                long latestRequestTime = UserSession.getInstance(RatatouilleTracker.this.context).getLastExactLocationRequestTimestamp();
                Logger.log(RatatouilleTracker.this.context.getApplicationContext(), Logger.Level.INFO, Logger.Category.DEFAULT, Logger.Type.RAT, "Tracker", "requestGetExactLocation()", "Get Latest location restart request :" + latestRequestTime);
                final GeoLocation lastKnownLocation = LocationHandler.getLastKnownLocation2(RatatouilleTracker.this.context);
                if (lastKnownLocation != null) {

                    // Ask for a fresh location only if the known one is stale and no request was made recently
                    if (currentTime - lastKnownLocation.expiryTime >= 60000L && (currentTime - latestRequestTime >= 300000L)) {
                        // The request time is saved before asking, so calls over the next five
                        // minutes fall through to the cached fix.
                        UserSession.getInstance(RatatouilleTracker.this.context).setLastExactLocationRequestTimestamp(currentTime);
                        LocationHelper.getInstance();
                        LocationHelper.requestLocation(RatatouilleTracker.this.context);
                    } else {
                        // The cached fix is wrapped as an android Location with provider "fused"
                        // and its expiryTime as the time; updateLocationChannelData2 then turns
                        // that time into seconds.
                        RatatouilleTracker tracker = RatatouilleTracker.getInstance(RatatouilleTracker.this.context);
                        Location location = new Location("fused");
                        location.setLatitude(lastKnownLocation.latitude);
                        location.setLongitude(lastKnownLocation.longitude);
                        location.setAccuracy((float) lastKnownLocation.accuracy);
                        location.setTime(lastKnownLocation.expiryTime);
                        tracker.updateLocationChannelData2(location);
                    }
                } else {
                    // With no cached fix at all, a fresh location is always requested, whatever
                    // the five-minute spacing says.
                    UserSession.getInstance(RatatouilleTracker.this.context).setLastExactLocationRequestTimestamp(currentTime);
                    LocationHelper.getInstance();
                    LocationHelper.requestLocation(RatatouilleTracker.this.context);
                }
            }

            // Engine events whose code has no stored definition are dropped after a debug log.
            // Otherwise the event becomes a NodeIdList whose nodeIds are the app ids subscribed to
            // the definition's name, and it goes on to onUpdateOnEvent2.
            @Override
            public final void notifyEvent(RatatouilleEvent ratatouilleEvent) {
                logDebug("notifyEvent() called with: ratatouilleEvent = [" + ratatouilleEvent + "]");
                EventDefinition eventDefinition =
                        EventDefinitionTableHandler.getInstance()
                                .getDefinitionByEventId(RatatouilleTracker.this.context, ratatouilleEvent.getEventCode());
                if (eventDefinition == null) {
                    logDebug("notifyEvent() no EventDefinitionFound for " + ratatouilleEvent.getEventCode());
                } else {
                    NodeIdList event = new NodeIdList();
                    event.nodeIds = EventSubscribersTable.getSubscribedAppIds(RatatouilleTracker.this.context, eventDefinition.getName());
                    // Amount carries the engine's confidence, eventType the engine's event code
                    // and source the engine's event name.
                    event.amount = ratatouilleEvent.getConfidence();
                    event.eventType = ratatouilleEvent.getEventCode();
                    event.source = ratatouilleEvent.getName();
                    event.timestamp = ratatouilleEvent.getTimestamp();
                    // When the metadata points at a known node, its node id becomes the event
                    // label.
                    Node node = findNodeInMetadata(ratatouilleEvent.getMetadata());
                    if (node != null) {
                        event.label = node.getNodeId();
                    }

                    String attributesAsString = eventDefinition.getName();
                    if (ratatouilleEvent.getMetadata() != null) {
                        // Filled twice: the first loop copies raw values and the second loop
                        // writes every key again, so the values that remain are the ones from the
                        // boolean conversion below.
                        Map<String, Object> dataSourceInsightsMap = new HashMap<>();

                        int i = 0;
                        attributesAsString = attributesAsString + " {";

                        for (Map.Entry<String, Object> entry : ratatouilleEvent.getMetadata().entrySet()) {
                            dataSourceInsightsMap.put(entry.getKey(), entry.getValue());
                            if (i > 0) {
                                attributesAsString = attributesAsString + ", ";
                            }

                            attributesAsString = attributesAsString + (String) entry.getKey() + ": ";
                            if (node != null && node.getNodeId() != null) {
                                if (node.getLabel() != null) {
                                    attributesAsString = attributesAsString + node.getLabel();
                                }

                                if (node.getName() != null) {
                                    attributesAsString = attributesAsString + " [" + node.getName() + "]";
                                }

                                attributesAsString = attributesAsString + " nodeId: " + node.getNodeId();
                            } else {
                                attributesAsString = attributesAsString + entry.getValue();
                            }

                            ++i;
                        }

                        attributesAsString = attributesAsString + "}";

                        // Boolean strings in the metadata become real booleans
                        for (Map.Entry<String, Object> entry : ratatouilleEvent.getMetadata().entrySet()) {
                            if ("true".equals(entry.getValue())) {
                                dataSourceInsightsMap.put(entry.getKey(), true);
                            } else if ("false".equals(entry.getValue())) {
                                dataSourceInsightsMap.put(entry.getKey(), false);
                            } else {
                                dataSourceInsightsMap.put(entry.getKey(), entry.getValue());

                            }
                        }

                        event.attributes = dataSourceInsightsMap;
                    }

                    // Passed as false, so events coming from the engine are never flagged as
                    // simulations.
                    RatatouilleTracker.this.onUpdateOnEvent2(event, false);
                }
            }

            // Returns the first known node referenced by the metadata, in the map's iteration
            // order. A "nodeId" key is matched by its value's string form; "to" and "from" keys
            // are matched by the nodeId inside their JSON object value.
            private Node findNodeInMetadata(Map<String, Object> metadata) {
                if (metadata != null) {

                    for (Map.Entry<String, Object> stringObjectEntry : metadata.entrySet()) {
                        Map.Entry<String, Object> entry = (Map.Entry<String, Object>) stringObjectEntry;
                        if (entry.getKey().equals("nodeId")) {
                            Node node = findNodeById(entry.getValue().toString());
                            if (node != null) {
                                return node;
                            }
                        } else if (entry.getKey().equals("to") || entry.getKey().equals("from")) {
                            // "to" and "from" values must be JSONObject; any other type throws
                            // ClassCastException out of notifyEvent. optString with a null
                            // fallback makes a missing nodeId skip the entry.
                            String nodeId = ((JSONObject) entry.getValue()).optString("nodeId", null);
                            if (nodeId != null) {
                                Node node = findNodeById(nodeId);
                                if (node != null) {
                                    return node;
                                }
                            }
                        }
                    }
                }

                return null;
            }

            // Fetches a fresh node array through getNodes on every lookup and returns the first
            // node whose id equals the argument. A node with a null id would throw here.
            @Nullable
            private Node findNodeById(String nodeId) {
                Node[] nodes = getNodes();
                if (nodes != null) {
                    for (Node node : nodes) {
                        if (node.getNodeId().equals(nodeId)) {
                            return node;
                        }
                    }
                }

                return null;
            }

            // Engine log lines go to the debug log with a "log [...]" wrapper.
            @Override
            public void logMessage(String message) {
                RatatouilleTracker.this.logDebug("log [" + message + "]");
            }
        };
        // Context is assigned before the engine is created, so any callback the engine makes from
        // then on can use it.
        this.context = context;
        this.logger = Logger.getInstance(context);
        RatatouilleClientCallback callback = this.callback;
        // A missing or unreadable asset yields null, and the engine is then built with a null
        // config.
        JSONObject configJson = readJsonAsset(context, "rat_config.json");
        RatatouilleConfig config = (configJson != null) ? new RatatouilleConfig(configJson) : null;
        Context context1 = context;
        RatatouilleLogTable.getInstance();
        // Restores the last persisted engine state, if any, so the engine starts from it.
        RatatouillePersistence latestPersistence = RatatouilleLogTable.getLatestPersistence(context1);

        this.ratatouille = new Ratatouille(callback, config, latestPersistence);

        Logger.log(this.context.getApplicationContext(), Logger.Level.INFO, Logger.Category.DEFAULT, Logger.Type.RAT, "Tracker", "Tracker()", "Tracker created");
    }

    /**
     * Reads a text asset fully and parses it as one JSON object. Any failure (missing asset, read
     * error or invalid JSON) is printed and gives null.
     */
    private static JSONObject readJsonAsset(Context context, String path) {
        BufferedReader reader = null;

        JSONObject result;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(path)));

            String line;
            StringBuilder builder = new StringBuilder();

            // readLine drops line breaks and they are not added back; JSON is unaffected because
            // whitespace between tokens carries no meaning.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            JSONObject object = new JSONObject(builder.toString());

            result = object;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        } finally {
            // Runs on both the success and failure paths; a close error is only printed and does
            // not change the returned value.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return result;
    }

    /**
     * Converts every record, sub-activities included, and sends them as one ActivityRecognition
     * update. The list must not be null, because its size is read for the first log line. As in
     * every update method here, the third engine argument is null.
     */
    public final void updateActivityChannelData2(ArrayList<ActivityRecord> activityRecords) {
        logDebug("updateActivityChannelData() called with: activity = [" + activityRecords.size() + " activities]");

        ArrayList<ActivityRecognitionData> arlActivityData = new ArrayList<>();
        for (int i = 0; i < activityRecords.size(); i++) {
            arlActivityData.add(toActivityRecognitionData(activityRecords.get(i)));
        }
        if (ratatouille != null)
            ratatouille.updateChannelData(RatatouilleChannelName.ActivityRecognition, new ActivityRecognitionChannelData(arlActivityData), null);
        else {
            Logger.log(context.getApplicationContext(), Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.RAT, "Tracker", "updateActivityChannelData()", "Ratatouille instance is null, cannot perform ation");
        }
    }

    /**
     * A record with no sub-activities gets a null sub-list, not an empty one. Each sub-activity
     * takes its parent's start time and never has children of its own; for example, a parent
     * starting at 40 with two sub-activities gives two entries, both starting at 40.
     */
    public static ActivityRecognitionData toActivityRecognitionData(ActivityRecord activityRecord) {
        ArrayList<ActivityRecognitionData> arlSubActivityRecords = null;

        if (activityRecord.getSubActivities().size() > 0) {
            arlSubActivityRecords = new ArrayList<>();
            for (ActivityRecord subActivityRecordBase : activityRecord.getSubActivities()) {
                arlSubActivityRecords.add(new ActivityRecognitionData(subActivityRecordBase.name, subActivityRecordBase.confidence, activityRecord.getStartTime(), null));
            }
        }
        return new ActivityRecognitionData(activityRecord.name, activityRecord.confidence, activityRecord.getStartTime(), arlSubActivityRecords);
    }

    /**
     * Latitude, longitude and accuracy are copied as given; the fix time goes from milliseconds to
     * seconds (1,234,567 ms becomes 1,234).
     */
    public final void updateLocationChannelData2(Location location) {
        logDebug("updateLocationChannelData() called with: location = [" + location.getLongitude() + "," + location.getLatitude() + "]");
        if (ratatouille != null) {
            ratatouille.updateChannelData(RatatouilleChannelName.Location, new LocationChannelData(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime() / 1000L), null);
        } else {
            Logger.log(context.getApplicationContext(), Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.RAT, "Tracker", "updateLocationChannelData()", "Ratatouille instance is null, cannot perform action");
        }
    }

    /**
     * Only the charging flag comes from the caller; the two numeric arguments are always passed as
     * 0.
     */
    public final void updateChargerChannelData2(boolean isCharging) {
        logDebug("updateChargerChannelData() called with: charging = [" + isCharging + "]");
        if (ratatouille != null) {
            ratatouille.updateChannelData(RatatouilleChannelName.Charger, new ChargerChannelData(isCharging, 0, 0), null);
        } else {
            Logger.log(context.getApplicationContext(), Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.RAT, "Tracker", "updateChargerChannelData()", "Ratatouille instance is null, cannot perform action");
        }

    }

    /**
     * A null list still sends an update, with no routers in it. Each router gets the same scan
     * timestamp in seconds, and the channel data takes its own timestamp a moment later.
     */
    public final void updateVisibleAccessPointsChannelData(List<android.net.wifi.ScanResult> scanResults) {
        logDebug("updateVisibleAccessPointsChannelData() called with: scanResults = [" + scanResults + "]");
        ArrayList<RouterChannelData> arlChannel = new ArrayList<>();
        if (scanResults != null) {
            long timestamp = System.currentTimeMillis() / 1000L;
            String connectedSSID = NetworkUtils.getWifiBssid(context);
            for (android.net.wifi.ScanResult scanResult : scanResults) {
                String bssid = NetworkUtils.stripQuotes(scanResult.BSSID);
                String ssid = NetworkUtils.stripQuotes(scanResult.SSID);
                // connected is true when either BSSID is null or they differ, so the flag passed
                // on as !connected is true only when this result's BSSID equals the current Wi-Fi
                // BSSID. Example: BSSID "a" scanned while on "a" gives true; the same scan while
                // not on Wi-Fi (null) gives false.
                boolean connected = bssid == null || connectedSSID == null || !bssid.equals(connectedSSID);

                arlChannel.add(new RouterChannelData(bssid, ssid, !connected, scanResult.level, timestamp));
            }
        }

        VisibleAccessPointsChannelData data = new VisibleAccessPointsChannelData(arlChannel, System.currentTimeMillis() / 1000L);
        if (ratatouille != null)
            ratatouille.updateChannelData(RatatouilleChannelName.VisibleAccessPoints, data, null);
        else {
            Logger.log(context.getApplicationContext(), Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.RAT, "Tracker", "updateVisibleAccessPointsChannelData()", "Ratatouille instance is null, cannot perform action");
        }
    }

    /**
     * A null WifiInfo sends nothing. Otherwise the current network is sent as one Router update
     * with its RSSI and a timestamp in seconds, and the data is logged as JSON first.
     */
    public final void updateRouterChannelDataFromWifi(WifiInfo wifiInfo) {
        if (wifiInfo != null) {
            String connectedSSID = NetworkUtils.getWifiBssid(context);
            String bssid = NetworkUtils.stripQuotes(wifiInfo.getBSSID());
            String ssid = NetworkUtils.stripQuotes(wifiInfo.getSSID());
            boolean connected = bssid == null || connectedSSID == null || !bssid.equals(connectedSSID);

            RouterChannelData data = new RouterChannelData(bssid, ssid, !connected, wifiInfo.getRssi(), System.currentTimeMillis() / 1000L);
            Logger.log(context.getApplicationContext(), Logger.Level.INFO, Logger.Category.DEFAULT, Logger.Type.RAT, "Tracker", "updateRouterChannelData()", data.toJson().toString());

            if (ratatouille != null)
                ratatouille.updateChannelData(RatatouilleChannelName.Router, data, null);
            else {
                Logger.log(context.getApplicationContext(), Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.RAT, "Tracker", "updateRouterChannelData()", "Ratatouille instance is null, cannot perform action");
            }
        }
    }

    /**
     * Sends nothing unless both BSSID and SSID are non-empty. The current-network flag is derived
     * as in the other router updates, by comparing the given BSSID with the current Wi-Fi BSSID.
     */
    public final void updateRouterChannelDataFromValues(String bssid, String ssid, int level) {

        if (!TextUtils.isEmpty(bssid) && !TextUtils.isEmpty(ssid)) {
            String connectedSSID = NetworkUtils.getWifiBssid(context);
            boolean connected = bssid == null || connectedSSID == null || !bssid.equals(connectedSSID);

            RouterChannelData data = new RouterChannelData(bssid, ssid, !connected, level, System.currentTimeMillis() / 1000L);
            Logger.log(context.getApplicationContext(), Logger.Level.INFO, Logger.Category.DEFAULT, Logger.Type.RAT, "Tracker", "updateRouterChannelData()", data.toJson().toString());

            if (ratatouille != null)
                ratatouille.updateChannelData(RatatouilleChannelName.Router, data, null);
            else {
                Logger.log(context.getApplicationContext(), Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.RAT, "Tracker", "updateRouterChannelData()", "Ratatouille instance is null, cannot perform action");
            }
        }
    }


    /**
     * Both bounds of the step window and the sent-at time are turned from milliseconds into
     * seconds, for example 90,000 to 150,000 ms becomes 90 to 150.
     */
    public final void updateMobileStepsChannelData2(long startTimestamp, long endTimestamp, int steps) {
        MobileStepsChannelData data = new MobileStepsChannelData(startTimestamp / 1000L, endTimestamp / 1000L, steps, System.currentTimeMillis() / 1000L);
        if (ratatouille != null) {
            ratatouille.updateChannelData(RatatouilleChannelName.MobileSteps, data, null);
        } else {
            Logger.log(context.getApplicationContext(), Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.RAT, "Tracker", "updateMobileStepsChannelData()", "Ratatouille instance is null, cannot perform action");
        }
    }

    /**
     * Skips logging while context is null, which can only be the case before the constructor
     * assigns it.
     */
    private void logDebug(String message) {
        if (context != null) {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.RATATOUILLE_NATIVE, Logger.Type.RAT, null, null, message);
        }
    }

    /**
     * Falls back to "UNKNOWN" when there is no engine; onEventReceived2 sends this string to the
     * server as the engine version.
     */
    public final String getVersion() {
        return ratatouille != null ? ratatouille.getVersion() : "UNKNOWN";
    }

    /**
     * The first call builds the tracker from the application context. Every later call keeps the
     * same instance but replaces its context with the caller's application context.
     */
    public static synchronized RatatouilleTracker getInstance(Context context) {
        if (instance == null) {
            synchronized (instanceLock) {
                instance = new RatatouilleTracker(context.getApplicationContext());
            }
        } else {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }


    /**
     * Logs the event source and hands the event on; simulation is passed through unchanged.
     */
    public final void onUpdateOnEvent2(Event eventResponse, boolean simulation) {
        logger.log(Logger.Level.INFO, Logger.Category.DEFAULT, Logger.Type.RAT, "Tracker", "onUpdateOnEvent()", eventResponse.source);
        onEventReceived2(eventResponse, simulation);
        SharedInstance.getInstance();
    }

    /**
     * Order matters: post to the server, then broadcast the original and any matching child
     * events, then sync. Any exception before the broadcasts skips the rest and is only printed,
     * so nothing is thrown to the caller.
     */
    public final void onEventReceived2(Event event, boolean simulation) {
        try {
            logger.log(Logger.Level.INFO, Logger.Category.DEFAULT, Logger.Type.RAT, "Tracker", "onEventReceived()", "Detected locally: true");
            WrappedEvent wrappedEvent = new WrappedEvent(this.context, event);
            Context context = this.context;
            logger.log(Logger.Level.INFO, Logger.Category.DEFAULT, Logger.Type.RAT, "Tracker", "notifyEvent()", "Notifying server");
            // getInstance here also resets the singleton's context to the application context.
            String version = getInstance(context).getVersion();
            EventDefinition eventDefinition = wrappedEvent.eventDefinition;
            Event originalEvent = wrappedEvent.eventResponse;
            JSONObject metadata = wrappedEvent.toMetadataJson();
            long eventTimestamp = originalEvent.timestamp;
            // Detection time is taken now in seconds, while the event timestamp is passed on as
            // the event carries it.
            long detectionTimestamp = System.currentTimeMillis() / 1000L;
            String eventName = eventDefinition.mName;
            // Command intent for CommandService carrying command code 25, both timestamps, the
            // definition name, the simulation flag, the engine type and version, and the event
            // metadata as JSON text.
            Intent intent = new Intent(context, CommandService.class);
            intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 25);
            intent.putExtra("EVENT_DETECTION_SYSTEM_TIMESTAMP", detectionTimestamp);
            intent.putExtra("com.neuea.android.EVENT_TIMESTAMP", eventTimestamp);
            intent.putExtra("com.lorvivel.android.EXTRA_NAME", eventName);
            intent.putExtra("EXTRA_SIMULATION_EVENT", simulation);
            intent.putExtra("EXTRA_RATATOUILLE_TYPE", "CPP");
            intent.putExtra("EXTRA_RATATOUILLE_VERSION", version);
            intent.putExtra("com.lorvivel.android.EXTRA_JSON_OBJECT", metadata.toString());
            new PostEventCommand(context, intent).executeOnline2();

            // The original event comes first, followed by each matching child. A failed broadcast
            // is printed and does not stop the rest.
            for (WrappedEvent wrapped : collectMatchingEvents(context, wrappedEvent)) {
                try {
                    broadcastEvent(context, wrapped, wrapped.eventDefinition);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            syncDataToServer(SyncSource.EventDetectedLocally);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts an immediate sync of the CHANNELS, BLE and WIFI types, then decides under syncLock
     * whether to also schedule a delayed SyncDataAfterEvent sync of the same types.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void syncDataToServer(SyncSource source) {
        SyncType[] syncTypes = new SyncType[]{SyncType.CHANNELS, SyncType.BLE, SyncType.WIFI};
        SyncManager.getInstance().startSync(context, true, source, syncTypes);
        synchronized (syncLock) {
            ArrayList<Long> scheduledSyncTimestamps = new ArrayList<>(3);
            SyncType[] types = syncTypes;
            int typeCount = syncTypes.length;


            for (int i = 0; i < typeCount; ++i) {
                SyncType syncType = types[i];
                // One stored long per sync type, read from the session under the type's enum name.
                scheduledSyncTimestamps.add(UserSession.getInstance(context).getLongValue(syncType.name()));
            }

            long currentTimestamp = System.currentTimeMillis();
            long afterEventSyncTimestamp = currentTimestamp + (Consts.SYNC_AFTER_EVENT_DELAY - 300000L);
            boolean ok = true;
            Iterator<Long> iterator = scheduledSyncTimestamps.iterator();
            while (iterator.hasNext()) {
                long scheduledSyncTimestamp = iterator.next();
                // Since 300,000 plus 2,700,000 is 3,000,000 ms, this test means that any stored
                // value earlier than now + SYNC_AFTER_EVENT_DELAY − 50 minutes cancels the delayed
                // sync. All three values must pass for it to be scheduled.
                if (afterEventSyncTimestamp > scheduledSyncTimestamp + 2700000L) {
                    ok = false;
                    break;
                }
            }

            // On Lollipop and later the delayed sync is scheduled as a job; older releases use an
            // alarm. Both wait SYNC_AFTER_EVENT_DELAY.
            if (ok) {
                long intervalMillis = Consts.SYNC_AFTER_EVENT_DELAY;
                SyncSource afterEventSource = SyncSource.SyncDataAfterEvent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    SyncManager.getInstance().scheduleDelayedSyncJob(context, intervalMillis, afterEventSource, syncTypes);
                } else {
                    SyncManager.getInstance().scheduleDelayedSyncAlarm(context, intervalMillis, afterEventSource, syncTypes);
                }
            } else {
                Logger.log(context, Logger.Level.INFO, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, "Tracker", "syncDataToServer", "Won't schedule delayed sync (SyncDataAfterEvent), next scheduled sync would be before 10 mins");
            }
        }
    }

    /**
     * Looks up child definitions by the original definition's lorvivel id and keeps those whose
     * rules the original event meets. The returned list always starts with the original event
     * itself.
     */
    private static ArrayList<WrappedEvent> collectMatchingEvents(Context context, WrappedEvent originalWrappedEvent) {
        EventDefinition originalDefinition = originalWrappedEvent.eventDefinition;
        EventDefinitionTableHandler.getInstance();
        ArrayList<EventDefinition> childDefinitions = EventDefinitionTableHandler.getChildDefinitions(context, originalDefinition.mLorvivelId);
        ArrayList<WrappedEvent> arrayList = new ArrayList<>();
        arrayList.add(originalWrappedEvent);
        Iterator<EventDefinition> iterator = childDefinitions.iterator();

        while (iterator.hasNext()) {
            EventDefinition childDefinition = iterator.next();
            if (matchesEventDefinition(context, childDefinition, originalWrappedEvent)) {
                WrappedEvent wrappedEvent = buildEventForDefinition(context, originalWrappedEvent, childDefinition);
                arrayList.add(wrappedEvent);
            }
        }

        return arrayList;
    }

    /**
     * Two checks, both required. First, every key of the predefined params must be present in the
     * event metadata and pass its "value" and "label" rules. Second, every declared param name
     * must map to a JSON object in the metadata. A definition with no predefined params and no
     * params matches any event.
     */
    private static boolean matchesEventDefinition(Context context, EventDefinition eventDefinition, WrappedEvent wrappedEvent) {
        JSONObject predefinedParams = eventDefinition.mPredefinedParams;

        String name;
        JSONObject param;
        for (Iterator<String> iPredefParams = predefinedParams.keys(); iPredefParams.hasNext(); ) {
            name = iPredefParams.next();
            Object value = wrappedEvent.toMetadataJson().opt(name);
            if (value == null) {
                return false;
            }

            param = predefinedParams.optJSONObject(name);
            // "value" is compared without regard to case, so "HOME" matches "home". The metadata
            // value must be a String here, or the cast throws out of the match.
            if (param.has("value") && !param.optString("value").equalsIgnoreCase((String) value)) {
                return false;
            }

            // For a "label" rule, the metadata value must be a JSON object with a nodeId. That
            // node's stored labels must include the rule's label, compared without regard to case.
            // A node id missing from the table would throw on nodeData.labels.
            if (param.has("label")) {
                String nodeId = ((JSONObject) value).optString("nodeId");
                String label = param.optString("label");
                NodeTableHandler.getInstance(context);
                Node2 nodeData = NodeTableHandler.findByLorvivelId(context, nodeId);
                List<NamedLocation> userLabels = nodeData.labels;

                boolean matchingLabelFound = false;

                for (NamedLocation namedLocation : userLabels) {
                    if (namedLocation.value.equalsIgnoreCase(label)) {
                        matchingLabelFound = true;
                        break;
                    }
                }

                if (!matchingLabelFound) {
                    return false;
                }
            }
        }

        EventDefinition.EventParam eventParam;
        Iterator<EventDefinition.EventParam> iEventParam = eventDefinition.mParams.iterator();
        // Returns false at the first declared param whose metadata value is not a JSON object, and
        // true once all have been checked.
        do {
            if (!iEventParam.hasNext()) {
                return true;
            }

            eventParam = iEventParam.next();
            name = eventParam.mName;
        } while (wrappedEvent.toMetadataJson().optJSONObject(name) != null);

        return false;
    }

    /**
     * Derives a child event: subscribers are looked up by the child's name, eventType and source
     * come from the child definition, and amount and timestamp come from the original event. The
     * metadata keeps only the child's declared params.
     */
    private static WrappedEvent buildEventForDefinition(Context context, WrappedEvent wrappedEvent, EventDefinition eventDefinition) {
        NodeIdList event = new NodeIdList();
        event.nodeIds = EventSubscribersTable.getSubscribedAppIds(context, eventDefinition.mName);
        Event originalEvent = wrappedEvent.eventResponse;
        event.amount = originalEvent.amount;
        event.timestamp = originalEvent.timestamp;
        event.eventType = eventDefinition.mCode;
        event.source = eventDefinition.mName;
        JSONObject originalMetadata = wrappedEvent.toMetadataJson();
        JSONObject newMetadata = new JSONObject();

        for (Iterator<EventDefinition.EventParam> iParams = eventDefinition.mParams.iterator(); iParams.hasNext(); ) {
            EventDefinition.EventParam param = iParams.next();
            String name = param.mName;

            try {
                // opt returns null for a param the original metadata lacks, and JSONObject.put
                // with a null value leaves the key out, so absent params do not appear in the
                // child metadata.
                newMetadata.put(param.mName, originalMetadata.opt(name));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        event.attributes = WrappedEvent.parseMetadata(newMetadata.toString());
        WrappedEvent newWrappedEvent = new WrappedEvent(context, event);
        newWrappedEvent.eventDefinition = eventDefinition;
        return newWrappedEvent;
    }

    /**
     * Each id in nodeIds is treated as an app id. An app with no authorized-app record, or whose
     * package is not installed, is skipped. Each remaining app gets a broadcast limited to its
     * package, with the event name and, when attributes exist, the metadata JSON.
     */
    private static void broadcastEvent(Context context, WrappedEvent wrapped, EventDefinition eventDefinition) {
        Bundle bundle;
        Intent intent;
        AuthorizedAppsTableHandler.getInstance();
        if (wrapped.eventResponse instanceof NodeIdList) {
            ArrayList nodeIds = ((NodeIdList) wrapped.eventResponse).nodeIds;
            if (nodeIds != null && !nodeIds.isEmpty()) {
                Iterator nodeIdIterator = nodeIds.iterator();

                while (nodeIdIterator.hasNext()) {
                    String nodeId = (String) nodeIdIterator.next();
                    AuthorizedAppData appData = AuthorizedAppsTableHandler.queryByAppId(context, nodeId);
                    if (appData != null) {
                        String appPackage = appData.mPackageName;
                        if (!Utils.isPackageInstalled(appPackage, context)) {
                            continue;
                        }

                        intent = new Intent("com.lorvivel.android.ACTION_LORVIVEL_EVENT");
                        bundle = new Bundle();
                        if (wrapped.eventResponse.attributes != null) {
                            bundle.putString("metadata", wrapped.toMetadataJson().toString());
                        }

                        intent.putExtras(bundle);
                        intent.putExtra("com.lorvivel.android.EXTRA_EVENT_NAME", eventDefinition.mName);
                        intent.setPackage(appPackage);
                        context.sendBroadcast(intent);
                    }
                }
            }
        }

        // Pioneer sessions also get a broadcast with the whole wrapped event as JSON and a
        // detected-locally flag set to true. No package is set on this intent.
        if (UserSession.getInstance(context).isPioneer()) {
            intent = new Intent("com.lorvivel.android.ACTION_PIONEER_RECEIVED");
            bundle = new Bundle();
            JSONObject jsonWrapped = wrapped.toJson();
            bundle.putString("com.lorvivel.android.EXTRA_PIONEER_EVENT", jsonWrapped.toString());
            bundle.putBoolean("com.lorvivel.android.EXTRA_PIONEER_EVENT_DETECTED_LOCALLY", true);
            intent.putExtras(bundle);
            context.sendBroadcast(intent);
        }

    }
}
