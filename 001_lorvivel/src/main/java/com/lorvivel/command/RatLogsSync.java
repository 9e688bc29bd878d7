package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.sdk.object.BaseResponseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads unsynced ratatouille log entries in one request per chunk. It deletes them once the
 * server accepts them.
 */
public final class RatLogsSync extends BaseSyncWithLogs {

    protected RatLogsSync(Context context, SyncSource syncSource, SyncCallback syncCallback) {
        this(context, false, syncSource, syncCallback);
    }

    protected RatLogsSync(Context context, boolean forceSync, SyncSource syncSource, SyncCallback syncCallback) {
        super(context, forceSync, syncSource, syncCallback);
        tag = "RatLogsSync";
    }

    @Override
    public final SyncType getSyncType() {
        return SyncType.RAT_LOGS;
    }

    @Override
    protected final void performSync() {
        try {
            RatatouilleLogTable sensorLogDbHandler = RatatouilleLogTable.getInstance();
            ArrayList<RatatouilleLogTable.LogEntry> unsyncedLogs = sensorLogDbHandler.getUnsynced(context);

            // Nothing left to send ends the sync here. Otherwise the chunk loop in BaseSync calls
            // performSync again after each success until this branch is hit.
            if (unsyncedLogs.size() == 0) {
                super.onSyncCompleted2(SyncType.RAT_LOGS, isForceSync());
                return;
            }

            String url = getApiUrl() + "api/logging/ratatouille";
            requestBody = new JSONObject();
            JSONArray items = toJsonArray(unsyncedLogs);
            requestBody.put("items", items);
            sendRequest(url, requestBody, "1");
        } catch (Exception e) {
            logger.log(Logger.Level.ERROR, Logger.Category.SYNC_MANAGER,
                    tag, "sync", e);
        }
    }

    @Override
    public final void onResultSuccess(BaseResponseData baseResponseData, Object requestData) {
        try {
            JSONArray items = requestBody.getJSONArray("items");
            // The first and last item ids bound the delete. For example, items with ids 12 through
            // 40 give deleteRange(12, 40). If every entry was skipped, items.get(0) throws and
            // nothing is deleted.
            long fromId = ((JSONObject) items.get(0)).optLong("id");
            long toId = ((JSONObject) items.get(items.length() - 1)).optLong("id");
            RatatouilleLogTable.getInstance().deleteRange(context, fromId, toId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.onResultSuccess(baseResponseData, requestData);
    }

    private JSONArray toJsonArray(ArrayList<RatatouilleLogTable.LogEntry> unsyncedLogs) {
        JSONArray array = new JSONArray();
        for (RatatouilleLogTable.LogEntry l : unsyncedLogs) {
            // Entries without persistence, or whose toJson returns null, are not sent.
            if(l.persistence != null) {
                JSONObject json = l.persistence.toJson();
                try {
                    if (json != null) {
                        // Each item carries the sync source, which may already have been replaced
                        // by SyncSecondaryCollections.
                        json.put("syncSource", syncSource);
                        json.put("id", l.id);
                        array.put(json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return array;
    }
}
