package com.lorvivel.core;

import android.content.Context;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.TimeWindow;
import com.lorvivel.command.TimestampedArray;
import com.lorvivel.command.VisibleDevicesTableHandler;

/**
 * The 002 name of the "visible_devices_in_network" table: hands on to VisibleDevicesTableHandler,
 * which keeps it in the one database.
 */
public class VisibleDevicesStore {
    private static VisibleDevicesStore instance = null;

    public static VisibleDevicesStore getInstance() {
        if (instance == null) {
            instance = new VisibleDevicesStore();
        }
        return instance;
    }

    /**
     * Up to 500 devices, oldest first, each with the sync source, and the time range they cover;
     * null when there are none.
     */
    public TimeWindow getDevices(Context context, Consts.SyncSource source) {
        TimestampedArray batch = VisibleDevicesTableHandler.getInstance().loadBatch(context, null, source);
        return batch == null ? null : new TimeWindow(batch.startTime, batch.endTime, batch.data);
    }

    public void deleteRange(Context context, long start, long end) {
        VisibleDevicesTableHandler.getInstance().deleteRange(context, start, end);
    }
}
