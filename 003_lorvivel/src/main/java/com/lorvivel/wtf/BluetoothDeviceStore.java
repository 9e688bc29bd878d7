package com.lorvivel.wtf;

import android.content.Context;

public class BluetoothDeviceStore {
    public static BluetoothDeviceStore getInstance(Context context) { return null; }
    public static BluetoothDeviceStore getInstance() { return null; }
}
