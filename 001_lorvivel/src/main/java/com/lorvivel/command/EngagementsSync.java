/*
 * Reads up to the 50 newest stored engagements, sends them under "items" to the user engagements
 * endpoint and removes the synced ones from the store through callbacks. Each row's type column
 * picks the record class that reads it from the cursor. EngagementSyncResponseCallback receives
 * the store, the sent records and an inner EngagementSyncCallback, whose three outcomes map onto
 * chunk sync, completion and failure of this sync.
 */
package com.lorvivel.command;

import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.engagement.LorvivelEngagementType;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class Responsible for syncing the engagement data
 *
 */
public final class EngagementsSync extends BaseSync {

    private static final Object lock = new Object();
    EngagementStore engagementStore = new EngagementStore();

    protected EngagementsSync(Context context, SyncSource syncSrc, SyncCallback responseCallback) {
        super(context, syncSrc, responseCallback);
    }

    /**
     * The byte parameter only tells this constructor apart from the other one; this one makes a
     * forced sync, while the other passes no force flag to the base.
     */
    protected EngagementsSync(Context context, SyncSource syncSrc, SyncCallback responseCallback, byte dummy) {
        super(context, true, syncSrc, responseCallback);
    }

    @Override
    public final SyncType getSyncType() {
        return SyncType.ENGAGEMENTS;
    }

    @Override
    protected final long getSyncInterval() {
        if (syncSource == SyncSource.NightSyncJob) {
            return 20 * 60 * 1000; //20 minutes
        } else {
            return 45 * 60 * 1000; //45 minutes
        }
    }

    @Override
    protected final void performSync() {

        // read the latest 50 stored engagements
        ArrayList<EngagementRecord> engagements;
        // Ordering by _id descending with a limit of "50" takes the newest rows first; a null
        // cursor is treated as an empty result.
        Cursor cursor = DatabaseHelper.getInstance(context).query("lorvivel_engagements", null, null, null, null, "_id DESC", "50");
        if (cursor == null) {
            engagements = new ArrayList<>();
        } else {
            int count = cursor.getCount();
            engagements = new ArrayList<>(count);
            if (count != 0) {
                while (cursor.moveToNext()) {
                    int typeOrdinal = cursor.getInt(cursor.getColumnIndex("type"));
                    // The type column stores the enum ordinal, so reordering LorvivelEngagementType
                    // changes how stored rows are read.
                    LorvivelEngagementType type = LorvivelEngagementType.values()[typeOrdinal];
                    EngagementRecord record;
                    // ATTEMPT rows are read as FeatureEngagementRecord; FEATURE and any unlisted
                    // type are read as FeatureEngagement, SESSION as SessionEngagement and PUSH as
                    // PushEngagement.
                    switch (type) {
                        case ATTEMPT:
                            record = new FeatureEngagementRecord();
                            break;
                        case FEATURE:
                            record = new FeatureEngagement();
                            break;
                        case SESSION:
                            record = new SessionEngagement();
                            break;
                        case PUSH:
                            record = new PushEngagement();
                            break;
                        default:
                            record = new FeatureEngagement();
                            break;
                    }
                    FeatureEngagementRecord engagement = (FeatureEngagementRecord) record;
                    // The record fills itself from the cursor's current row before it is added, so
                    // the list holds the rows newest first.
                    record.fromCursor(cursor);
                    engagements.add(engagement);
                }
            }
            cursor.close();
        }
        // Final copies let the anonymous callback use the context and store after performSync
        // returns.
        final  Context context1 = context;
        final EngagementStore engagementStore1 = engagementStore;
        final EngagementSyncCallback engagementSyncCallback = new EngagementSyncCallback() {
            @Override
            public void onSuccess(List<EngagementRecord> syncedEngagements) {
                final String logMsg = "synced: " + syncedEngagements.size() + " engagements";
                Logger.log(context1, Logger.Level.INFO, Logger.Category.NETWORK, Logger.Type.CALLBACK, "EngagementSync", "syncEngagements:onChunkSyncCompleted", logMsg);
                engagementStore1.deleteEngagements(context1, syncedEngagements);
                onChunkSync();
            }

            @Override
            public void onPartialFailure(List<EngagementRecord> syncedEngagements) {
                final String logMsg = "synced: " + syncedEngagements.size() + " engagements";
                Logger.log(context1, Logger.Level.INFO, Logger.Category.NETWORK, Logger.Type.CALLBACK, "EngagementSync", "syncEngagements:onSyncComplete", logMsg);
                if (!syncedEngagements.isEmpty()) {
                    engagementStore1.deleteEngagements(context1, syncedEngagements);
                }
                onSyncCompleted2(SyncType.ENGAGEMENTS, isForceSync());
            }

            @Override
            public void onError() {
                final String logMsg = new StringBuilder().append("retry : ").append(false).toString();
                Logger.log(context1, Logger.Level.ERROR, Logger.Category.NETWORK, Logger.Type.SYNC, "EngagementSync", "syncEngagements:onSyncFailed", logMsg);
                onSyncFailed2(SyncType.ENGAGEMENTS, false, "", -1, isForceSync());
            }
        };

        // With no stored engagements the partial-failure path runs with an empty list, which
        // completes the sync without a request.
        if(engagements.isEmpty()) {
            engagementSyncCallback.onPartialFailure(engagements);
            return;
        }
        JSONArray jsonArray = EngagementStore.toJsonArray(engagements);

        JSONObject body = new JSONObject();
        try {
            body.put("items", jsonArray);
        } catch (JSONException e) {
            // A JSONException here is rethrown unchecked, so it propagates out of performSync
            // instead of being reported as a sync failure.
            throw new RuntimeException(e);
        }
        // The engagement endpoint is built from LorvivelEndpoints.getApiUrl and uses its own
        // versioned path.
        final String postApiUrl = LorvivelEndpoints.getApiUrl(context1) + "api/v1.1/logging/user_engagements";
        RequestParams requestParams =
                new RequestParams(context1, postApiUrl, 1, "ENGAGEMENTS",
                        new EngagementSyncResponseCallback(engagementStore1, engagementSyncCallback, engagements, context1));
        NetworkRequestWrapper.sendSyncRequest(requestParams, body, "1", syncSource);
    }
}
