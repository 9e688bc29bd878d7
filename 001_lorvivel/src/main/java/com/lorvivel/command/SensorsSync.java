package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.sdk.object.BaseResponseData;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads misc events with one request per collection. The sync counts as done only after every
 * collection in the current round has been acknowledged.
 */
public final class SensorsSync extends BaseSyncWithLogs {

    private final Object lock = new Object();
    private List<Map.Entry<String, TimestampedArray>> pendingEntries;

    protected SensorsSync(Context context, SyncSource syncSource, SyncCallback syncCallback) {
        this(context, false, syncSource, syncCallback);
    }

    protected SensorsSync(Context context, boolean forceSync, SyncSource syncSource, SyncCallback syncCallback) {
        super(context, forceSync, syncSource, syncCallback);
        tag = "SensorsSync";
    }

    @Override
    public final SyncType getSyncType() {
        return SyncType.SENSORS;
    }

    @Override
    protected final void performSync() {
        MiscEventTable miscEvents = MiscEventTable.getInstance();
        // Collections whose loadBatch returns null get no entry and no request.
        Map<String, TimestampedArray> snapshot = new Hashtable<>();
        for (int i = 0; i < MiscEventTable.collections.size(); i++) {
            TimestampedArray batch = miscEvents.loadBatch(context, MiscEventTable.collections.get(i), null);
            if (batch != null) {
                snapshot.put(MiscEventTable.collections.get(i), batch);
            }
        }
        if (snapshot.size() > 0) {
            // pendingEntries holds the requests still in flight for this round and is replaced on
            // every performSync. If every batch has empty data, no request is sent and no
            // completion is reported here.
            pendingEntries = new ArrayList<>(snapshot.size());
            for (Map.Entry<String, TimestampedArray> snapshotEntry : snapshot.entrySet()) {
                if (snapshotEntry.getValue().data.length() == 0) {
                    // can this happen? let's not care about it specifically here,
                    // but let's not crash either...
                    continue;
                }
                // The entry is added before sending, so even an immediate response finds it in
                // pendingEntries.
                pendingEntries.add(snapshotEntry);
                String url = getApiUrl() + "api/logging/sensors";
                // requestBody is overwritten for each collection. A response is matched to its
                // collection through the cookie, not through this field.
                requestBody = new JSONObject();
                try {
                    requestBody.put("items", snapshotEntry.getValue().data);
                    requestBody.put("collection", snapshotEntry.getKey());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The entry itself is the cookie. It comes back as the second argument of
                // onResultSuccess.
                sendRequest(url, requestBody, "1", snapshotEntry);
            }
        } else {
            super.onSyncCompleted2(SyncType.SENSORS, isForceSync());
        }
    }

    @Override
    public final void onResultSuccess(BaseResponseData baseResponseData, Object cookie) {
        // The lock keeps concurrent responses from interleaving the removal and the isEmpty check,
        // so completion is passed on only once.
        synchronized (lock) {
            // remove successfully sent entry
            @SuppressWarnings("unchecked")
            Map.Entry<String, TimestampedArray> snapshotEntry = (Map.Entry<String, TimestampedArray>) cookie;
            // An unknown or already removed entry makes remove return false, and then nothing is
            // deleted.
            if (pendingEntries.remove(snapshotEntry)) {
                MiscEventTable eventTable = MiscEventTable.getInstance();
                String collection = snapshotEntry.getKey();
                long startTime = snapshotEntry.getValue().startTime;
                long endTime = snapshotEntry.getValue().endTime;
                // The arguments are bound in order start, end, collection. getTimeRangeSelection
                // must therefore supply exactly two placeholders before the collection one.
                String selection = eventTable.getTimeRangeSelection() + " AND event_collection = ?";
                String[] selectionArgs = {String.valueOf(startTime), String.valueOf(endTime), collection};
                DatabaseHelper.getInstance(context).delete("misc_events", selection, selectionArgs);
            }
            String collectionName = ((Map.Entry<String, TimestampedArray>) cookie).getKey();
            if (pendingEntries.isEmpty()) {
                // done deleting old entries - notify our parent
                super.onResultSuccess(baseResponseData, collectionName);
            } else {
                StringBuilder log = new StringBuilder();
                log.append("Type: ").append(SyncType.SENSORS.name()).append(" Sensor: ").append(collectionName);
                logger.log(Logger.Level.INFO, Logger.Category.SYNC_MANAGER, Logger.Type.CALLBACK, tag, "onResultSuccess", log.toString());
            }
        }
    }

    /**
     * Because this returns true, shouldSync ignores the background-log preference and is gated
     * only by session, running state, intervals, charging and router.
     */
    @Override
    protected final boolean isBackgroundLogForced() {
        // always true, forced or not
        return true;
    }
}
