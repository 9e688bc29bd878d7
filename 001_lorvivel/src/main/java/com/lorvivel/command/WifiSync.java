package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

/**
 * Uploads rows from VisibleDevicesTableHandler to the wifi logging endpoint.
 */
public final class WifiSync extends BaseDataSync {

    protected WifiSync(final Context context, final SyncSource source, final SyncCallback callback) {
        this(context, false, source, callback);
    }

    protected WifiSync(final Context context, final boolean isForced, final SyncSource source, final SyncCallback syncCallbacks) {
        super(context, isForced, source, syncCallbacks);
        this.tag = "VapSync";
    }

    @Override
    protected void performSync() {
        String url = getApiUrl() + "api/logging/wifi";
        syncTable(url, VisibleDevicesTableHandler.getInstance(), "1");
    }

    @Override
    public SyncType getSyncType() {
        return SyncType.WIFI;
    }

    @Override
    protected void handleResult(final TimestampedArray data) {
        // Deletes only rows between the batch's start and end times. Rows recorded outside that
        // span stay for the next sync.
        VisibleDevicesTableHandler.getInstance().deleteRange(context, data.startTime, data.endTime);
    }
}
