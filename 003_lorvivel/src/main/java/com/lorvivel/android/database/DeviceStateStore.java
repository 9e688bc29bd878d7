package com.lorvivel.android.database;

import android.content.Context;

public class DeviceStateStore {
    public static DeviceStateStore getInstance() { return null; }
}
