package com.lorvivel.android.database;

import android.content.Context;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.SyncBatch;
import com.lorvivel.android.object.TimeWindow;
import com.lorvivel.core.BluetoothTable;

/**
 * The 003 name of the detected-devices table ("bluetooth_detected_devices"), which 002
 * core.BluetoothTable holds: the unsynced rows come back as a SyncBatch.
 */
public class BluetoothDetectedTableHandler extends BluetoothTable {

    private static BluetoothDetectedTableHandler instance = null;

    public static BluetoothDetectedTableHandler getInstance() {
        if (instance == null) {
            instance = new BluetoothDetectedTableHandler();
        }
        return instance;
    }

    // Null when no row is waiting, as getUnsyncedRecords gives.
    public SyncBatch getSyncBatch(Context context, Consts.SyncSource source) {
        TimeWindow window = getUnsyncedRecords(context, source);
        return window == null ? null : new SyncBatch(window.startTime, window.endTime, window.entries);
    }

    public void deleteInRange(Context context, long start, long end) {
        deleteRange(context, start, end);
    }
}
