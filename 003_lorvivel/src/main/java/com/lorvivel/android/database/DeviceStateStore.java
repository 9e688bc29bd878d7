package com.lorvivel.android.database;

import android.content.Context;

import com.lorvivel.command.DeviceStateTableHandler;

/**
 * The 003 name of the "device_state" writer: hands on to DeviceStateTableHandler, so the rows land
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
}
