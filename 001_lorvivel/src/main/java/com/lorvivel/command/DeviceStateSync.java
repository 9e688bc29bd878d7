/*
 * Sends one batch of logged device states under "items" and deletes that batch's time range from
 * the device state table after a successful response. The loaded batch stays in stateResult
 * between performSync and onResultSuccess.
 */
package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class Responsible for syncing the logged device states
 *
 */
public final class DeviceStateSync extends BaseSyncWithLogs {

    private TimestampedArray stateResult;

    protected DeviceStateSync(Context context, SyncSource sSrc, SyncCallback callback) {
        this(context, false, sSrc, callback);
    }

    protected DeviceStateSync(Context context, boolean isForce, SyncSource sSrc, SyncCallback callback) {
        super(context, isForce, sSrc, callback);
        tag = "DeviceStateSync";
    }


    @Override
    public final SyncType getSyncType() {
        return SyncType.DEVICE_STATE;
    }

    @Override
    protected final void performSync() {
        try {
            DeviceStateTableHandler tableHandler = DeviceStateTableHandler.getInstance();
            // Loaded with a null sync source; a null batch, null data or an empty array completes
            // the sync with no request.
            stateResult = tableHandler.loadBatch(context, null, null);
            if (stateResult == null || stateResult.data == null || stateResult.data.length() == 0) {
                onSyncCompleted2(getSyncType(), isForceSync());
            } else {
                String syncApiUrl = getApiUrl() + "api/logging/device_states";

                requestBody = new JSONObject();
                requestBody.put("items", stateResult.data);

                String txVer = "2";
                sendRequest(syncApiUrl, requestBody, txVer);
            }
        } catch (JSONException e) {
            syncLogger.log(Logger.Level.ERROR, Logger.Category.SYNC_MANAGER, tag, "sync", e);
        }
    }

    @Override
    public final void onResultSuccess(BaseResponseData responseData, Object dataObject) {
        DeviceStateTableHandler tableHandler = DeviceStateTableHandler.getInstance();
        // stateResult is the batch set by the last performSync, so this must follow a performSync
        // that sent a request; the rows removed are those between that batch's startTime and
        // endTime.
        tableHandler.deleteRange(context, stateResult.startTime, stateResult.endTime);
        super.onResultSuccess(responseData, dataObject);
    }

    @Override
    protected final boolean skipsRetry() {
        return true;
    }
}
