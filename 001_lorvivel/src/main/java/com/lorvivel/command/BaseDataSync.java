/*
 * Shared base for syncs that send one table's batch of rows to a server endpoint. A subclass calls
 * syncTable with its URL, table handler and transfer version. The loaded batch is wrapped under
 * "devices" in requestBody and sent, or the sync completes at once when there is nothing to send.
 * On success, onResultSuccess passes the returned batch to the subclass's handleResult before the
 * base success handling runs.
 */
package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.android.database.BaseTableHandler;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseDataSync extends BaseSync {

    protected BaseDataSync(Context context, boolean isForceSync, SyncSource syncSrc, SyncCallback responseCallback) {
        super(context, isForceSync, syncSrc, responseCallback);
    }

    @Override
    protected final long getSyncInterval() {
        if (syncSource == SyncSource.NightSyncJob)
            return 20 * 60 * 1000; //20 minutes
        else
            return 45 * 60 * 1000; //45 minutes
    }

    /**
     * The batch is always loaded with the DataSyncJobService source, whatever syncSource this sync
     * was created with. A null batch, null data or an empty array completes the sync without a
     * request.
     */
    protected final void syncTable(String url, BaseTableHandler tableHandler, String txVer) {
        TimestampedArray batch = tableHandler.loadBatch(context, null, SyncSource.DataSyncJobService);
        if (batch != null && batch.data != null && batch.data.length() != 0) {
            JSONArray jsonArray = batch == null ? null : batch.data;
            boolean nothingToSend = (jsonArray == null || jsonArray.length() == 0);
            if (nothingToSend) {
                syncLogger.log(Logger.Level.WARNING, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, tag, "sync", "Type: " + getSyncType().name() + " isForceSync: " + isForceSync() + " " + "No Data to Sync");
                super.onSyncCompleted2(getSyncType(), isForceSync());
            } else {
                try {
                    requestBody = new JSONObject();
                    requestBody.put("devices", batch.data);
                    syncLogger.log(Logger.Level.DEBUG, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, tag, "sync", "Type: " + getSyncType().name() + " isForceSync: " + isForceSync() + " " + "Sync data: " + requestBody.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                    syncLogger.log(Logger.Level.ERROR, Logger.Category.SYNC_MANAGER, tag, "sync", e);
                    super.onSyncFailed2(getSyncType(), false, e.getMessage(), -1, isForceSync());
                }
                RequestParams requestParams = new RequestParams(context, url, 1, batch, this);
                NetworkRequestWrapper.sendSyncRequest(requestParams, requestBody, txVer, SyncSource.DataSyncJobService);
            }
        } else {
            onSyncCompleted2(getSyncType(), isForceSync());
        }
    }

    @Override
    public void onResultSuccess(BaseResponseData responseData, Object dataObject) {
        if (dataObject != null) {
            // A non-null dataObject is cast to TimestampedArray, so whatever reaches this callback
            // must be one; syncTable puts its batch into RequestParams together with this object.
            TimestampedArray ts = (TimestampedArray) dataObject;
            handleResult(ts);
        }
        super.onResultSuccess(responseData, dataObject);
    }

    protected abstract void handleResult(TimestampedArray ts);

}
