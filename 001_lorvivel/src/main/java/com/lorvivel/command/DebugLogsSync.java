/*
 * Uploads the locally stored debug log rows under "data" and, once the server accepts them,
 * deletes the uploaded id range from the logs table. The request body stays in requestBody so
 * onResultSuccess can read back which rows were sent.
 */
package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class Responsible for syncing all the accumulated debug logs
 */
public class DebugLogsSync extends BaseSyncWithLogs {

    protected DebugLogsSync(Context context, SyncSource syncSrc, SyncCallback responseCallback) {
        this(context, false, syncSrc, responseCallback);
    }

    protected DebugLogsSync(Context context, boolean isForceSync, SyncSource syncSrc, SyncCallback responseCallback) {
        super(context, isForceSync, syncSrc, responseCallback);
        tag = "DebugLogsSync";
    }

    @Override
    protected final void performSync() {
        // prepare post data
        String postApiUrl = getApiUrl() + "api/logging/debug_logs";

        JSONArray array = getLocalLogs();

        // A batch is sent only when more than 150 logs are loaded; with 150 or fewer, or none, the
        // sync completes without a request and the logs wait for a later run.
        if (array == null || array.length() <= 150) {
            onSyncCompleted2(getSyncType(), isForceSync());
        } else {
            requestBody = new JSONObject();
            try {
                requestBody.put("data", array);
            } catch (JSONException e) {
                syncLogger.log(Logger.Level.ERROR, Logger.Category.SYNC_MANAGER, tag, "sync", e);
            }
            String txVer = "1";
            sendRequest(postApiUrl, requestBody, txVer);
        }
    }

    @Override
    public void onResultSuccess(BaseResponseData responseData, Object dataObject) {
        try {
            JSONArray logsJson = requestBody.getJSONArray("data");
            LogTableHandler logTableHandler = LogTableHandler.getInstance();
            Context context1 = context;
            if (logsJson != null && logsJson.length() > 0) {
                try {
                    // The first and last entries' "id" values become the two parameters of the
                    // table's range clause, so with entries running from id 10 to id 40 the params
                    // are "10" and "40". This relies on the array being in id order, and a missing
                    // id reads as 0 through optLong.
                    long firstId = ((JSONObject) logsJson.get(0)).optLong("id");
                    long lastId = ((JSONObject) logsJson.get(logsJson.length() - 1)).optLong("id");
                    String where = logTableHandler.getRangeWhereClause();
                    String[] params = new String[]{String.valueOf(firstId), String.valueOf(lastId)};
                    DatabaseHelper.getInstance(context1).delete("logs", where, params);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.onResultSuccess(responseData, dataObject);
    }

    @Override
    public SyncType getSyncType() {
        return SyncType.DEBUG_LOGS;
    }

    /**
     * Protected and not final, so a subclass can replace where the logs come from.
     */
    protected JSONArray getLocalLogs () {
        return LogTableHandler.getInstance().getLogs(context);
    }
}
