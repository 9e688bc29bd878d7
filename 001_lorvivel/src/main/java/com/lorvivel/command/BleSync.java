package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

/**
 * Uploads rows from BluetoothDetectedDevicesTableHandler to the bluetooth logging endpoint.
 */
public final class BleSync extends BaseDataSync {

    protected BleSync(final Context context, final SyncSource source, final SyncCallback callback) {
        this(context, false, source, callback);
    }

    protected BleSync(final Context context, final boolean isForced, final SyncSource source, final SyncCallback callback) {
        super(context, isForced, source, callback);
        tag = "BleSync";
    }

    @Override
    protected void performSync() {
        String url = getApiUrl() + "api/logging/bluetooth";
        syncTable(url, BluetoothDetectedDevicesTableHandler.getInstance(), "1");
    }

    @Override
    public SyncType getSyncType() {
        return SyncType.BLE;
    }

    @Override
    protected void handleResult(final TimestampedArray data) {
        // Deletes only the rows of the posted batch's time span.
        BluetoothDetectedDevicesTableHandler.getInstance().deleteRange(context, data.startTime, data.endTime);
    }
}
