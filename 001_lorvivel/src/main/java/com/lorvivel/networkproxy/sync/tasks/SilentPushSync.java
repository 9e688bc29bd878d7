package com.lorvivel.networkproxy.sync.tasks;

import android.content.Context;

import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.android.database.BaseTableHandler;
import com.lorvivel.android.database.LocationsLoggingTableHandler;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.BaseSync;
import com.lorvivel.command.NetworkRequestWrapper;
import com.lorvivel.command.RequestParams;
import com.lorvivel.command.SyncCallback;
import com.lorvivel.command.TimestampedArray;
import com.lorvivel.command.VisibleAccessPointsTable;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one channel right after a silent push asked for data: the access points ("routers") or
 * the locations ("geolocations"), in the channels body, and deletes the posted range on success.
 */
public final class SilentPushSync extends BaseSync {

    public enum SilentPushSyncType {
        ACCESS_POINTS,
        LOCATION
    }

    private final SilentPushSyncType type;
    private TimestampedArray batch;

    public SilentPushSync(Context context, SyncSource syncSource, SilentPushSyncType type, SyncCallback callback) {
        super(context, false, syncSource, callback);
        this.type = type;
        tag = "SilentPushSync";
    }

    @Override
    public SyncType getSyncType() {
        return type == SilentPushSyncType.LOCATION ? SyncType.SILENT_PUSH_LOCATION : SyncType.SILENT_PUSH_A_POINTS;
    }

    @Override
    protected long getSyncInterval() {
        // A push asks for the data now.
        return 0;
    }

    private BaseTableHandler getTableHandler() {
        if (type == SilentPushSyncType.LOCATION) {
            return LocationsLoggingTableHandler.getInstance();
        }
        return VisibleAccessPointsTable.getInstance();
    }

    @Override
    protected void performSync() {
        batch = getTableHandler().loadBatch(context, null, syncSource);
        if (batch == null || batch.data == null || batch.data.length() == 0) {
            onSyncCompleted2(getSyncType(), isForceSync());
            return;
        }
        try {
            JSONObject channel = new JSONObject();
            channel.put(type == SilentPushSyncType.LOCATION ? "geolocations" : "routers", batch.data);
            requestBody = new JSONObject();
            requestBody.put("channel", channel);
        } catch (JSONException e) {
            logger.log(Logger.Level.ERROR, Logger.Category.SYNC_MANAGER, tag, "sync", e);
            onSyncFailed2(getSyncType(), false, e.getMessage(), -1, isForceSync());
            return;
        }
        RequestParams requestParams = new RequestParams(context, getApiUrl() + "api/channels", 1, this);
        NetworkRequestWrapper.sendSyncRequest(requestParams, requestBody, "1", syncSource);
    }

    @Override
    public void onResultSuccess(BaseResponseData responseData, Object requestData) {
        getTableHandler().deleteRange(context, batch.startTime, batch.endTime);
        super.onResultSuccess(responseData, requestData);
    }
}
