package com.lorvivel.android.database;

import android.content.Context;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.TimeWindow;
import com.lorvivel.command.DeviceStateTableHandler;
import com.lorvivel.command.TimestampedArray;

/**
 * The 002 and 003 name of the "device_state" store: hands on to DeviceStateTableHandler, so the rows land
 * in the one table that the device-state sync uploads.
 */
public class DeviceStateStore {

    private static DeviceStateStore instance;

    public static synchronized DeviceStateStore getInstance() {
        if (instance == null) {
            instance = new DeviceStateStore();
        }
        return instance;
    }

    public void insertState(Context context, String stateName, String stateValue, String source) {
        DeviceStateTableHandler.insert(context, DeviceStateTableHandler.createValues(stateName, stateValue, source));
    }

    /**
     * Up to 500 rows, oldest first, in their upload form, with the time range they cover; null when
     * there are none (002 SyncDeviceStatesCommand).
     */
    public TimeWindow getUnsyncedRecords(Context context, Consts.SyncSource source) {
        TimestampedArray batch = DeviceStateTableHandler.getInstance().loadBatch(context, null, source);
        return batch == null ? null : new TimeWindow(batch.startTime, batch.endTime, batch.data);
    }

    public void deleteRange(Context context, long start, long end) {
        DeviceStateTableHandler.getInstance().deleteRange(context, start, end);
    }
}
