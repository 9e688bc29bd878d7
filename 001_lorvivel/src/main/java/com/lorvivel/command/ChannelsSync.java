/*
 * Collects pending rows from six local tables, one per data channel, into one request and removes
 * the sent rows once the server accepts it. performSync loads a batch per channel and stores it in
 * channelResults by channel index. Non-empty batches go into channelData under the channel's name,
 * and the combined object is sent under "channel". onResultSuccess then deletes each stored
 * batch's time range from the matching table. A SystemMonitor, named after the sync source,
 * records whether each channel had data and whether the sync was skipped, chunked, completed or
 * failed.
 */
package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.android.database.BaseTableHandler;
import com.lorvivel.android.database.LocationsLoggingTableHandler;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.monitoring.MonitorAction;
import com.lorvivel.core.monitoring.SystemMonitor;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class Responsible for syncing all data channels events/information
 *
 */
public final class ChannelsSync extends BaseSync {

    /**
     * Slot i holds the batch loaded from getTableHandler(i) during performSync; onResultSuccess
     * reads these slots, so performSync must run first for the deletions to match what was sent.
     */
    private final TimestampedArray[] channelResults = new TimestampedArray[6];
    private JSONObject channelData;
    private SystemMonitor monitor;

    protected ChannelsSync(Context context, SyncSource source, SyncCallback callback) {
        this(context, false, source, callback);
    }

    protected ChannelsSync(Context context, boolean isForceSync, SyncSource source, SyncCallback callback) {
        super(context, isForceSync, source, callback);
        tag = "ChannelsSync";
        // With no source the monitor uses its default constructor; with one it is labelled by the
        // source's enum name.
        if (source != null)
            monitor = new SystemMonitor(source.name());
        else
            monitor = new SystemMonitor();
        monitor.recordAction(MonitorAction.DATA_SYNC, SystemMonitor.ActionType.CHANNELS);
    }

    @Override
    protected final long getSyncInterval() {
        if (syncSource == SyncSource.NightSyncJob)
            return 20 * 60 * 1000; //20 minutes
        else
            return 45 * 60 * 1000; //45 minutes
    }

    @Override
    public final boolean shouldSync() {
        boolean result = super.shouldSync();
        // Any false result from the base check is reported with both the interval and the
        // not-logged-in info, as the boolean does not say which one applied.
        if (!result)
            monitor.fail(context, SystemMonitor.Info.DS_INTERVAL, SystemMonitor.Info.NOT_LOGGED_IN);
        return result;
    }

    @Override
    public final SyncType getSyncType() {
        return SyncType.CHANNELS;
    }

    @Override
    protected final void performSync() {
        // prepare post data

        requestBody = new JSONObject();
        channelData = new JSONObject();
        // Each index must match its case in getTableHandler: for example index 4 loads from
        // LocationsLoggingTableHandler and lands under "geolocations".
        channelResults[0] = fetchChannel(0, "minutes", SystemMonitor.ActionType.CH_AR, syncSource);
        channelResults[1] = fetchChannel(1, "idles", SystemMonitor.ActionType.CH_IDLES, syncSource);
        channelResults[2] = fetchChannel(2, "geofencing", SystemMonitor.ActionType.CH_FENCES, syncSource);
        channelResults[3] = fetchChannel(3, "routers", SystemMonitor.ActionType.CH_AP, syncSource);
        channelResults[4] = fetchChannel(4, "geolocations", SystemMonitor.ActionType.CH_LOCATION, syncSource);
        channelResults[5] = fetchChannel(5, "steps", SystemMonitor.ActionType.CH_SENSORS, syncSource);

        // channelData only gains a key for a channel whose batch is non-empty, so zero keys means
        // every table had nothing pending.
        boolean nothingToSend = (channelData.length() <= 0);
        if (nothingToSend) {
            syncLogger.log(Logger.Level.WARNING, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, tag, "sync", "Type: " + SyncType.CHANNELS.name() + " isForceSync: " + isForceSync() + " " + "No Data to Sync");
            onSyncCompleted2(SyncType.CHANNELS, isForceSync());
        } else {
            try {
                requestBody.put("channel", channelData);
                syncLogger.log(Logger.Level.DEBUG, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, tag, "sync", toString() + "Sync data: " + requestBody.toString());
                String postApiUrl = getApiUrl() + "api/channels";
                RequestParams requestParams = new RequestParams(context, postApiUrl, 1, this);
                NetworkRequestWrapper.sendSyncRequest(requestParams, requestBody, "1", syncSource);
            } catch (JSONException e) {
                syncLogger.log(Logger.Level.ERROR, Logger.Category.SYNC_MANAGER, tag, "sync", e);
            } catch (IllegalStateException e){
                syncLogger.log(Logger.Level.ERROR, Logger.Category.SYNC_MANAGER, tag, "sync", e);
            }
        }
    }

    @Override
    public final void onResultSuccess(BaseResponseData responseData, Object dataObject) {
        // Every slot with non-null data is cleared between its startTime and endTime in the table
        // of the same index, before the base success handling runs.
        int length = channelResults.length;
        int i;
        for (i = 0; i < length; i++) {
            TimestampedArray arr = channelResults[i];
            if (arr != null && arr.data != null) {
                getTableHandler(i).deleteRange(context, arr.startTime, arr.endTime);
            }
        }
        super.onResultSuccess(responseData, dataObject);
    }

    /**
     * Adds the array to channelData under channelName only when it is non-empty. EXIST_DATA is
     * recorded for any non-null batch, even an empty one, and NO_DATA for null. A JSONException on
     * put is printed and the channel is left out of the body, but the batch is still returned and
     * kept in channelResults.
     */
    private TimestampedArray fetchChannel(int i, String channelName, SystemMonitor.ActionType actionType, SyncSource syncSource) {
        TimestampedArray result = getTableHandler(i).loadBatch(context, null, syncSource);
        SystemMonitor.Info systemMonitorInfo;
        if (result != null) {
            JSONArray jData = result.data;
            if (jData != null && jData.length() != 0) {
                try {
                    channelData.put(channelName, jData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            systemMonitorInfo = SystemMonitor.Info.EXIST_DATA;
        } else {
            systemMonitorInfo = SystemMonitor.Info.NO_DATA;
        }
        monitor.addExtInfo(context, actionType, systemMonitorInfo);
        return result;
    }

    /**
     * Maps the channel index used by channelResults to its table; only 0 to 5 are valid and any
     * other index returns null.
     */
    private static BaseTableHandler getTableHandler(int i) {
        switch (i) {
            case 0:
                return RecognitionTableHandler.getInstance();
            case 1:
                return DeviceIdleTableHandler.getInstance();
            case 2:
                return GeofenceTableHandler.Holder.getInstance();
            case 3:
                return VisibleAccessPointsTable.getInstance();
            case 4:
                return LocationsLoggingTableHandler.getInstance();
            case 5:
                return StepsLoggingTable.getInstance();
            default:
                return null;
        }
    }

    @Override
    public final void onChunkSync() {
        monitor.addExtInfo(context, SystemMonitor.ActionType.CHANNELS, SystemMonitor.Info.CHUNK);
        super.onChunkSync();
    }

    @Override
    public final void onSyncCompleted2(SyncType syncType, boolean isForceSync) {
        super.onSyncCompleted2(syncType, isForceSync);
        monitor.succeed(context, SystemMonitor.Info.COMPLETE);
    }

    @Override
    public final void onSyncFailed2(SyncType syncType, boolean retry, String message, int errorCode, boolean isForceSync) {
        super.onSyncFailed2(syncType, retry, message, errorCode, isForceSync);
        // The failure is tagged NETWORK_ERROR when a network is available and NO_INTERNET
        // otherwise, after the base failure handling has run.
        SystemMonitor.Info info = NetworkUtils.isNetworkAvailable2(context) ? SystemMonitor.Info.NETWORK_ERROR : SystemMonitor.Info.NO_INTERNET;
        monitor.failWithError(context, message, errorCode, info);
    }
}
