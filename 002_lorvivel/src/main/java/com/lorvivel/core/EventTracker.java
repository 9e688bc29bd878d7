package com.lorvivel.core;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lorvivel.android.bt.BluetoothStateReceiver;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.GeoLocation;
import com.lorvivel.android.object.ItemList;
import com.lorvivel.android.object.Label;
import com.lorvivel.android.object.LorvivelEvent;
import com.lorvivel.android.object.ValuePair;
import com.lorvivel.android.object.WrappedActionEventResponse;
import com.lorvivel.android.service.GPSListenerService;
import com.lorvivel.android.service.commands.PostEventCommand;
import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.sdk.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feeds sensor data to the ratatouille engine and dispatches the events it detects.
 */
public class EventTracker {
    private static EventTracker instance;

    private RatatouilleManager tracker = null;


    private DataStore callbacks = new DataStore() {

        @Override
        public void deleteEvents(String string) {
            logger.logMessage("Info", string);
        }

        @Override
        public List<LocationFeature> getLocations(long startTimestampSeconds,
                                                  long endTimestampSeconds) {
            logger.logMessage("Info", "getLocation method " + startTimestampSeconds + " to " + endTimestampSeconds);
            List<GeoLocation> locations =
                    LocationLogStore.getInstance().getLocationsInRange(context, FileLogger.getInstance(context),
                            startTimestampSeconds * 1000L,
                            endTimestampSeconds * 1000L);
            List<LocationFeature> list = new ArrayList<LocationFeature>();
            if (locations != null) {
                for (GeoLocation location : locations) {
                    LocationFeature locationFeature = new LocationFeature(location.getLatitude(),
                            location.getLongitude(), location.getAccuracy(), location.getTimestamp()/1000);
                    String debug = "com.lorvivel.ratatouille.LocationDat.getLocation(): lon = " + locationFeature.getLongitude() +
                            " , lat = " + locationFeature.getLatitude() + " , accuracy = " + locationFeature.getAccuracy() +
                            " , location timestamp = " + locationFeature.getTimestamp();
                    logger.logMessage("Info", debug);
                    list.add(locationFeature);

                }
            }
            return list;
        }

        @Override
        public List<RouterData> getStates(long timestamp) {
            return routers;
        }


        @SuppressWarnings("unchecked")
        @Override
        public <T> QueryResult<T> queryResult(String queryName) {
            if (queryName == null) {
                return null;
            }
            try {
                if (queryName.equals("visibleAccessPoints")) {
                    WifiScanner scanner = WifiScanner.getInstance(context);
                    if (scanner.hasScanned()) {
                        List<ScanResult> results = scanner.getScanResults();
                        if (results != null) {
                            String bssidHash = NetworkUtils.getWifiBssid(context);

                            ArrayList<RouterData> items = new ArrayList<RouterData>();
                            for (ScanResult scanResult : results) {
                                RouterData routerData = new RouterData();
                                routerData.setConnected(scanResult.BSSID != null && scanResult.BSSID.equals(bssidHash));
                                routerData.setMac(scanResult.BSSID);
                                routerData.setNetworkName(scanResult.SSID);
                                routerData.setSignalStrength(scanResult.level);
                                items.add(routerData);
                            }
                            QueryResult<RouterData> queryResult = new QueryResult<RouterData>();
                            queryResult.setTimestamp(scanner.getLastScanTime());
                            queryResult.setItems(items);
                            return (QueryResult<T>) queryResult;
                        }
                    }
                } else if (queryName.equals("satellites")) {
                    if (GPSListenerService.hasRecentFix()) {
                        if (GPSListenerService.getLastGpsStatus() != null) {
                            int satellites = GPSListenerService.getLastGpsStatus().getSatelliteCount();
                            CountValue countValue = new CountValue(satellites);
                            ArrayList<CountValue> items = new ArrayList<CountValue>();
                            items.add(countValue);

                            QueryResult<CountValue> queryResult =
                                    new QueryResult<CountValue>();
                            queryResult.setTimestamp(GPSListenerService.getLastFixTime());
                            queryResult.setItems(items);
                            return (QueryResult<T>) queryResult;
                        }
                    }
                } else if (queryName.equals("bluetooth") && BluetoothStateReceiver.isConnected(context)) {

                    ValuePair connectedDevice = BluetoothStateReceiver.getConnectedDevice(context);
                    ArrayList<StringPair> items = new ArrayList<StringPair>();
                    if (connectedDevice != null) {
                        StringPair stringPair = new StringPair(connectedDevice.getSecond(), connectedDevice.getFirst());
                        items.add(stringPair);
                    }
                    QueryResult<StringPair> queryResult = new QueryResult<StringPair>();
                    queryResult.setTimestamp(System.currentTimeMillis());
                    queryResult.setItems(items);
                    return (QueryResult<T>) queryResult;

                }
            } catch (ClassCastException e) {
                FileLogger.getInstance(context).logMessage("Error", "Wrong channel/type retrieving latest channel " +
                        "data [" + queryName + ";" + e.getMessage() + "]");
            }
            return null;
        }

        @Override
        public void clearTables(String[] channels) {
            logger.logMessage("Info", "Requesting channels data async " + Arrays.toString(channels));
            if (channels != null) {
                for (String channel : channels) {
                    if (channel.equals("visibleAccessPoints")) {
                        WifiScanner.getInstance(context).startScan(null);
                    } else if (channel.equals("satellites")) {
                        GPSListenerService.bindGpsService(context);
                    }
                }
            }
        }

        @Override
        public boolean hasStateSince(long timestamp) {
            boolean charging = NetworkUtils.isCharging(context);
            return charging;
        }


        @Override
        public void insertEvent(Event response) {
            EventTracker.this.onEventDetected(response, false);
        }

        @Override
        public SnapshotCollection getSnapshots() {
            return new SnapshotCollection() {

                @Override
                public List<Snapshot> getSnapshots() {
                    return NodeTable.getInstance(context).getSnapshots();
                }
            };
        }

        @Override
        public void insertFeatures(FeaturesPerMinute featuresPerMinute) {
            RatatouilleLogTable.LogRecord logRecord = new RatatouilleLogTable.LogRecord();
            logRecord.entry = featuresPerMinute;
            logRecord.synced = false;
            RatatouilleLogTable.getInstance().insertLog(context, logRecord);
        }


        @Override
        public void deleteRows(String[] ignoreSet) {
            scheduleSync(true, Consts.SyncSource.RatatouillePostChannelsRequest);

        }

        @Override
        public int countRecords() {
            return DateFormats.toYyyyMmDd(System.currentTimeMillis());
        }
    };

    List<RouterData> routers = new ArrayList<RouterData>();

    Context context;

    private Handler mainHandler;
    FileLogger logger;


    private EventTracker(Context context) {
        this.context = context;

        this.logger = FileLogger.getInstance(context);
        FeaturesPerMinute startState = ActivityStateStore.getInstance(context).loadSavedState();
        tracker = new RatatouilleManager(callbacks, startState, "android");
        logger.logMessage("Info", "Tracker created [" + Thread.currentThread().getId() + "]");
        mainHandler =
                new Handler(Looper.getMainLooper());
    }

    public static synchronized EventTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EventTracker(context);
        }
        return instance;
    }

    public RatatouilleManager getTracker() {
        if (tracker == null) {
            FeaturesPerMinute startState = ActivityStateStore.getInstance(context).loadSavedState();
            tracker = new RatatouilleManager(callbacks, startState, "android");
        }

        return tracker;
    }


    public void onEventDetected(Event event, boolean isLocalDetectedEvent) {
        if (event != null) {
            logger.logMessage("Info", "ratatouille detected event: " + event.getCategory());
            onEventReceived(event, true, isLocalDetectedEvent);

            EventDefinition eventDefinition = EventDefinitionStore.getInstance().getByEventId(context,event.getName());
            long currentTimestamp = System.currentTimeMillis();
            EventLogStore.getInstance().logEvent(context, new LorvivelEvent(eventDefinition.mName, event.getTimestamp(), currentTimestamp,0,0));

            AnalyticsTracker.getInstance().sendEvent(context,"Api Calls", "Ratatouille Event Detection", event.getCategory());
        }else{
            logger.logMessage("Info", "Tracker.mEventsManagerCallbacks:updateOnEvent() , but event = null!!");
            EventLogStore.getInstance().logEvent(context, new LorvivelEvent("NullableEvent", System.currentTimeMillis(),
                    System.currentTimeMillis(), 0, 0));
        }
    }

    public void updateRouterData() {
        routers = new ArrayList<RouterData>();
        String mac = NetworkUtils.getWifiBssid(context);
        String networkName = NetworkUtils.getWifiSsid(context);
        if (mac != null) {
            RouterData router = new RouterData();
            router.setConnected(true);
            router.setMac(mac);
            router.setNetworkName(networkName);
            String debug = "com.lorvivel.ratatouille.getRoutersData:  router mac: " + router.getMac();
            logger.logMessage("Info", debug);
            routers.add(router);


            String iPv4 = NetworkUtils.getGatewayIp(context);
            VisibleAccessPointsTable.getInstance().insertAccessPoint(context,
                    networkName,
                    mac,
                    NetworkUtils.getWifiRssi(context),
                    System.currentTimeMillis(),
                    router.getMac(),
                    iPv4);


        } else {
            logger.logMessage("Info", "com.lorvivel.ratatouille.getRoutersData:  no connected router!");
        }

    }

    /**
     * @return always true, tracking is not gated.
     */
    public static boolean isEnabled(Context context) {
        return true;
    }

    public void handleActivityUpdate(ArrayList<ActivityRecord> activityRecords) {
        if (!isEnabled(context)) {
            return;
        }

        try {
            logger.logMessage("Info", "executing mEventsTracker.run(activityMinutes, mEventsTrackerCallbacks)");
            final ArrayList<ActivityRecord2> baseList = RecordUtils.toBaseList(activityRecords);
            try {

                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        logger.logMessage("Info", "post delaying results for 1 second, in order for the results " +
                                "to be received on location update.");
                        DataBundle dataBundle = new DataBundle();
                        dataBundle.setActivities(baseList);
                        tracker.processData(dataBundle, callbacks);

                    }
                }, 1000);

            } catch (Exception e) {
                e.printStackTrace();
                DataBundle dataBundle = new DataBundle();
                dataBundle.setActivities(baseList);
                tracker.processData(dataBundle, callbacks);

            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.logMessage("Error", "Tracker.handleActivityUpdate() throw  " + e.getClass().getSimpleName() + ":" +
                    (e != null ? e.getMessage() : ""));
        }
    }

    public void handleRouterConnectionUpdate(RouterData routerData) {
        logger.logMessage("Info", "handleRouterConnectionUpdate : triggered router data mac =" + routerData.getMac() +
                " networkName =" + routerData.getNetworkName() + " timestamp =" + routerData.getTimestamp());
        DataBundle dataBundle = new DataBundle();
        dataBundle.setRouterData(routerData);
        tracker.processData(dataBundle, callbacks);

    }


    public void onEventReceived(Event event, boolean isLocalDetectedEvent, boolean
            isWalkingOrDrivingEvent) {

        try {

            logger.logMessage("Info", "onEventReceived, detected locally ? " + isLocalDetectedEvent);

            WrappedActionEventResponse wrappedActionEventResponse = new WrappedActionEventResponse(context, event);
            EventDefinition eventDefinition = wrappedActionEventResponse.definition;


            int id = RatatouilleEventTable.getInstance().insertEvent(context, wrappedActionEventResponse);

            logger.logMessage("Info", "onEventReceived, Inserted event to the local db(must be > -1) ? " + id + "  " +
                    "Event : " + eventDefinition.mName);
            EventTracker.notifyEvent(context, wrappedActionEventResponse, isLocalDetectedEvent, logger, isWalkingOrDrivingEvent);

            if (isLocalDetectedEvent) {
                //notify the server with the wrapped event
                scheduleSync(false, Consts.SyncSource.EventDetectedLocally);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Schedules syncs to the server 5, 10, 15 and 20 minutes from now, and immediately when requested.
     */
    private void scheduleSync(boolean isWrappedEvent, Consts.SyncSource syncSource) {

        if (isWrappedEvent) {
            SyncScheduler.scheduleSync(context, 0, syncSource);
        }

        SyncScheduler.scheduleSync(context, 300000L, syncSource);
        SyncScheduler.scheduleSync(context, 600000L, syncSource);
        SyncScheduler.scheduleSync(context, 900000L, syncSource);
        SyncScheduler.scheduleSync(context, 1200000L, syncSource);
    }


    public void release(Context context) {
        instance = null;
    }


    public static void notifyEvent(Context context, WrappedActionEventResponse wrappedActionEventResponse,
                                   boolean isLocalDetectedEvent,
                                   FileLogger logger, boolean isWalkingOrDrivingEvent) {

        if (isLocalDetectedEvent) {
            logger.logMessage("Info", "notifyEvent, notifying server");
            notifyServer(context, logger, wrappedActionEventResponse, isWalkingOrDrivingEvent);
        }

        ArrayList<WrappedActionEventResponse> wrappedActionEventResponses = getEventsToNotify(context,
                wrappedActionEventResponse);

        logger.logMessage("Info", "notifyEvent, notifying all the subscribed apps - there are "
                + wrappedActionEventResponses.size() + " events to notify the apps.");


        for (WrappedActionEventResponse event : wrappedActionEventResponses) {

            try {
                logger.logMessage("Info", "notifyEvent, notifying all the subscribed apps");
                EventDefinition eventDefinition = event.definition;
                logger.logMessage("Info", "notifyEvent, notifying subscribed apps of event : " +
                        eventDefinition.mName);

                notifySubscribedApps(context, event, eventDefinition, isLocalDetectedEvent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    }

    public static ArrayList<WrappedActionEventResponse> getEventsToNotify(Context context,
                                                                          WrappedActionEventResponse wrappedActionEventResponse) {
        EventDefinition eventDefinition = wrappedActionEventResponse.definition;
        ArrayList<EventDefinition> childDefinitions = EventDefinitionStore.getInstance().getChildDefinitions(context,
                eventDefinition.mLorvivelId);

        ArrayList<WrappedActionEventResponse> list = new ArrayList<>();
        list.add(wrappedActionEventResponse);
        for (EventDefinition derivedChild : childDefinitions) {
            if (EventTracker.matchesDefinition(context, derivedChild, wrappedActionEventResponse)) {
                WrappedActionEventResponse actual = EventTracker.buildDerivedEvent(context, wrappedActionEventResponse,
                        derivedChild);

                list.add(actual);


            }
        }
        return list;
    }

    public static boolean matchesDefinition(Context context, EventDefinition definition,
                                            WrappedActionEventResponse
                                                    wrappedActionEventResponse) {

        JSONObject items = definition.mPredefinedParams;

        Iterator<?> keys = items.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object v = wrappedActionEventResponse.metadataToJson().opt(key);
            if (v == null) {
                return false;
            } else {
                JSONObject value = items.optJSONObject(key);
                if (value.has("value") && !value.optString("value").equalsIgnoreCase((String) v)) {
                    return false;
                } else if (value.has("label") && !containsLabel(context,
                        ((JSONObject) v).optString("nodeId"),
                        value.optString("label"))) {
                    return false;
                }

            }

        }
        ArrayList<EventDefinition.EventParam> params = definition.mParams;
        for (EventDefinition.EventParam param : params) {
            JSONObject v = wrappedActionEventResponse.metadataToJson().optJSONObject(param.mName);
            if (v == null) {
                return false;
            }
        }

        return true;

    }

    private static boolean containsLabel(Context context, String lorvivelId, String label) {
        for (Label l : NodeTable.getInstance(context).getNodeByLorvivelId(context, lorvivelId).labels) {
            if (l.value.equalsIgnoreCase(label)) {
                return true;
            }
        }

        return false;
    }


    public static WrappedActionEventResponse buildDerivedEvent(Context context,
                                                               WrappedActionEventResponse
                                                                       wrappedActionEventResponse,
                                                               EventDefinition derivedChild) {
        Event e = new Event();


        Event original = wrappedActionEventResponse.response;
        e.setValue(original.getValue());

        e.setTimestamp(original.getTimestamp());


        e.setName(derivedChild.mCode);
        e.setCategory(derivedChild.mName);


        JSONObject metadata = wrappedActionEventResponse.metadataToJson();
        JSONObject newMetadata = new JSONObject();
        for (EventDefinition.EventParam param : derivedChild.mParams) {
            try {
                newMetadata.put(param.mName, metadata.opt(param.mName));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }


        e.setProperties(WrappedActionEventResponse.parseMetadata(newMetadata.toString()));

        WrappedActionEventResponse actual = new WrappedActionEventResponse(context, e);
        actual.definition = derivedChild;
        return actual;
    }

    private static void notifyServer(Context context, FileLogger logger, WrappedActionEventResponse
            wrappedActionEventResponse,
                                    boolean isWalkingOrDrivingEvent) {
        EventDefinition eventDefinition = wrappedActionEventResponse.definition;
        Event event = wrappedActionEventResponse.response;


        JSONObject metadata = wrappedActionEventResponse.metadataToJson();
        logger.logMessage("Info", "notifyServer of eventDefinition = " + eventDefinition.mName + " " +
                "Actual event : " + metadata + " Sending intent for service");
        PostEventCommand.sendEvent(context, event.getTimestamp(), System.currentTimeMillis() / 1000,
                eventDefinition.mName, metadata, isWalkingOrDrivingEvent);
    }

    private static void notifySubscribedApps(Context context, WrappedActionEventResponse
            wrappedActionEventResponse,
                                             EventDefinition eventDefinition,
                                             boolean isLocalDetectedEvent) {

        AuthorizedAppStore appStore = AuthorizedAppStore.getInstance();
        Event response = wrappedActionEventResponse.response;
        if (response instanceof ItemList) {
            ArrayList<String> list = ((ItemList) response).getItems();
            if (list != null && !list.isEmpty()) {
                for (String thirdPartyAppId : list) {
                    AuthorizedAppData integrationApp = appStore.getByAppId(context, thirdPartyAppId);
                    if (integrationApp != null) {
                        String packageName = integrationApp.mPackageName;
                        String broadcastReceiverName = integrationApp.mBroadcastReceiverName;


                        if (Utils.isPackageInstalled(packageName, context)) {
                            Intent intent = new Intent("com.lorvivel.android.ACTION_LORVIVEL_EVENT");
                            Bundle b = new Bundle();
                            if (response.getProperties() != null) {
                                b.putString("metadata", wrappedActionEventResponse.metadataToJson().toString());
                            }
                            intent.putExtras(b);

                            intent.putExtra("com.lorvivel.android.EXTRA_EVENT_NAME", eventDefinition.mName);
                            intent.setPackage(packageName);
                            context.sendBroadcast(intent);
                        }
                    }
                }
            }
        }
        if (PreferencesManager.getInstance(context).isPioneer()) {
            //send to pioneer
            Intent intent = new Intent("com.lorvivel.android.ACTION_PIONEER_RECEIVED");
            intent.putExtra("com.lorvivel.android.EXTRA_PIONEER_EVENT", wrappedActionEventResponse.toJson().toString());
            intent.putExtra("com.lorvivel.android.EXTRA_PIONEER_EVENT_DETECTED_LOCALLY", isLocalDetectedEvent);
            context.sendBroadcast(intent);
        }

    }




}
