package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.TimeWindow;
import com.lorvivel.core.ActivityRecord;
import com.lorvivel.core.DeviceIdleStore;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.LocationLogStore;
import com.lorvivel.core.MapUrls;
import com.lorvivel.core.NetworkUtils;
import com.lorvivel.core.LorvivelJsonRequest;
import com.lorvivel.core.NodeRequester;
import com.lorvivel.core.PendingCommandTable;
import com.lorvivel.core.RecognitionDao;
import com.lorvivel.core.RecordUtils;
import com.lorvivel.core.StepsLoggingTable;
import com.lorvivel.core.SyncScheduler;
import com.lorvivel.core.VisibleAccessPointsTable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts routers, idle records, activities, locations and step events in one "channel" object, then
 * clears or marks what was sent.
 */
@SuppressWarnings("serial")
public class SyncChannelsCommand extends Command {
    private boolean forceSync;
    /**
     * Set to the failure time on error and back to 0 after a successful sync.
     */
    private final String lastSyncErrorKey = "LAST_ACTIVITY_AND_LOCATIONS_SYNC_ERROR_TIMESTAMP";

    /**
     * Creates a new Command instance from the given intent bundle.
     *
     * @param svc    Service instance
     * @param extras intent extras to associate with this Command
     */
    public SyncChannelsCommand(Service svc, Intent extras) {
        super(svc, extras);
        this.forceSync = extras.getBooleanExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", false);
        this.syncSource = NetworkUtils.getSyncSource(extras);
    }

    /**
     * Creates a new Command instance from the given JSONObject
     *
     * @param svc       Service instance
     * @param oldParams JSONObject with saved parameters for this instance
     */
    public SyncChannelsCommand(Service svc, JSONObject oldParams) {
        super(svc, oldParams);
        this.forceSync = oldParams.optBoolean("forceSync", false);
        this.syncSource = Consts.SyncSource.RetryFromNonSuccessfulSend;
    }

    @Override
    public void execute2() {
        final String url = MapUrls.BASE_PATH + "api/channels";
        try {
            // get activity and location (if any)
            JSONObject json = new JSONObject();
            JSONObject channelJson = new JSONObject();
            final TimeWindow routersDetections = VisibleAccessPointsTable.getInstance().getUnsyncedRecords(getService(), this.syncSource);
            // Each source is added only when it has entries, so empty channels are left out of the
            // body.
            if (routersDetections != null && routersDetections.entries != null && routersDetections.entries.length() > 0) {
                channelJson.put("routers", routersDetections.entries);
            }

            JSONArray idleRecords = DeviceIdleStore.getInstance().getDeviceIdleRecords(getService(), this.syncSource);
            if (idleRecords != null && idleRecords.length() > 0) {
                channelJson.put("idles", idleRecords);
            }

            // Activities are kept as records, not only as JSON, so handleSyncResponse can find
            // their time range after the post.
            final ArrayList<ActivityRecord> unsycedAcitvities = RecognitionDao.getInstance().getUnsyncedActivities(service);
            JSONArray activities = RecordUtils.toJsonArray(unsycedAcitvities, this.syncSource);
            final TimeWindow unsyncedLocations = LocationLogStore.getInstance().getUnsyncedRecords(getService(), this.syncSource);
            final JSONArray locations = (unsyncedLocations == null) ? null : unsyncedLocations.entries;
            final TimeWindow stepEventsWindow = StepsLoggingTable.getInstance().getUnsyncedRecords(getService(), this.syncSource);
            final JSONArray stepEvents = (stepEventsWindow == null) ? null : stepEventsWindow.entries;

            analytics.log("Info", "SyncCollectedLocationsAndActivities command [num of activities: " + (activities != null ? activities.length() : 0) + ", num of steps events: " + (stepEvents != null ? stepEvents.length() : 0) + ", num of location updates: " + (locations != null ? locations.length() : 0) + "]");

            // activities
            if (activities != null && activities.length() > 0) {
                channelJson.put("minutes", activities);
            }
            // locations
            if (locations != null && locations.length() > 0) {
                channelJson.put("geolocations", locations);
            }

            // steps
            if (stepEvents != null && stepEvents.length() > 0) {
                channelJson.put("steps", stepEvents);
            }

            // If every source was empty no request is made and nothing is marked or deleted.
            if (channelJson.length() == 0) {
                // no data was added - nothing to do
                analytics.log("Info", "SyncChannelsCommand - no data to sync.");
                return;
            }

            json.put("channel", channelJson);

            // send request
            LorvivelJsonRequest request = new LorvivelJsonRequest(settings,
                    Request.Method.POST,
                    url,
                    json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject json) {
                            FileLogger.getInstance(service).logRequest(url, Request.Method.POST, true);
                            // The handler gets the same snapshots that were sent, so only their
                            // ranges are cleared.
                            handleSyncResponse(routersDetections, unsycedAcitvities, locations, stepEvents);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            FileLogger.getInstance(service).logRequest(url, Request.Method.POST, false);
                            // failed to send - queue the command
                            PendingCommandTable.getInstance().enqueue(SyncChannelsCommand.this);
                            settings.edit().putLong(lastSyncErrorKey, System.currentTimeMillis()).commit();
                        }
                    }
            );


            // don't cache the request
            request.setShouldCache(false);

            // enable gzip
            request.setGzipEnabled(true);

            requestQueue.getRequestQueue().add(request);

        } catch (Exception e) {
            // A failure while building the body is only logged; nothing is queued, marked or
            // deleted.
            Log.e(NodeRequester.class.getSimpleName(), "error during json creating in postVisibleRouters", e);
        }


    }

    /**
     * Clears what was sent: routers by time range, idle records wholesale, activities and
     * locations marked synced, step events deleted.
     */
    private void handleSyncResponse(TimeWindow routersDetections, ArrayList<ActivityRecord> unycedAcitvities, JSONArray locations, JSONArray stepEvents) {
        if (routersDetections != null) {
            VisibleAccessPointsTable.getInstance().deleteRange(service, routersDetections.startTime, routersDetections.endTime);
        }
        // The idle store is cleared whole rather than by range.
        DeviceIdleStore.getInstance().clear(getService());

        service.sendBroadcast(new Intent("com.lorvivel.android.ACTION_NETWORK_IS_ACTIVE"));

        // A batch of exactly 500 from any source means more rows may remain; for example 500
        // locations sent triggers another sync, 499 does not.
        boolean fullBatchSent = false;

        //mark synced activities
        if (unycedAcitvities != null && !unycedAcitvities.isEmpty()) {
            if (unycedAcitvities.size() == 500) {
                fullBatchSent = true;
            }
            purgeSyncedLocations(unycedAcitvities);
        }

        //mark synced locations and delete old ones
        if (locations != null && locations.length() != 0) {
            if (locations.length() == 500) {
                fullBatchSent = true;
            }

            try {
                // Timestamps are in seconds and the entries are taken as oldest first; e.g. first
                // 1000 and last 1060 give 999,000 to 1,061,000 ms, one second of slack each side.
                final long minTimestamp = locations.getJSONObject(0).getLong("timestamp") * 1000 - 1000;
                final long maxTimestamp = locations.getJSONObject(locations.length() - 1).getLong("timestamp") * 1000 + 1000;
                int locationsMarked = LocationLogStore.getInstance().markSynced(getService(), minTimestamp, maxTimestamp);
                FileLogger.getInstance(service).logMessage("Info", String.format("SyncCollectedLocationsAndActivities response ok : LocationsDB - From %s to %s : Marking %d elements as read(Should be %d locations marked)", minTimestamp, maxTimestamp, locationsMarked, locations.length()));
                int locationsDeleted = LocationLogStore.getInstance().deleteOldLocations(getService());
                FileLogger.getInstance(service).logMessage("Info", String.format("SyncCollectedLocationsAndActivities response ok : Deleting %d old elements from locations db", locationsDeleted));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // delete synces step events
        if (stepEvents != null && stepEvents.length() != 0) {
            if (stepEvents.length() == 500) {
                fullBatchSent = true;
            }
            try {
                // Same seconds-to-milliseconds widening as for locations, but step events are
                // deleted instead of marked.
                final long minTimestamp = stepEvents.getJSONObject(0).getLong("timestamp") * 1000 - 1000;
                final long maxTimestamp = stepEvents.getJSONObject(stepEvents.length() - 1).getLong("timestamp") * 1000 + 1000;
                StepsLoggingTable.getInstance().deleteRange(service, minTimestamp, maxTimestamp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Cleared only after the local stores were updated.
        settings.edit().putLong(lastSyncErrorKey, 0).commit();

        // delete activities older than two days
        long originTime = System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 2;
        RecognitionDao.getInstance().deleteBefore(getService(), originTime);

        if(fullBatchSent){
            // request another sync because there could be more items in the local db to sync
            SyncScheduler.requestForegroundSync(service, forceSync, Consts.SyncSource.SyncCollectedLocationsAndActivities);
        }
    }

    /**
     * marks the time range covered by the synced activities as synced
     *
     * @param unycedAcitvities the activities that were sent to the server
     */
    protected void purgeSyncedLocations(final ArrayList<ActivityRecord> unycedAcitvities) {
        long latestTimeToPurge = unycedAcitvities.get(0).timestamp;
        long earliestTimeToPurge = unycedAcitvities.get(0).timestamp;

        for (ActivityRecord rec : unycedAcitvities) {
            if (rec.timestamp > latestTimeToPurge) {
                latestTimeToPurge = rec.timestamp;
            }
            if (rec.timestamp < earliestTimeToPurge) {
                earliestTimeToPurge = rec.timestamp;
            }
        }

        RecognitionDao.getInstance().markSynced(getService(), earliestTimeToPurge, latestTimeToPurge);
    }


    @Override
    public void cancel() {

    }

    @Override
    public boolean isQueueable() {
        return false;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    protected void fillJson(JSONObject target) throws JSONException {
        target.put("forceSync", this.forceSync);
    }
}
