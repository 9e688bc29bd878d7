package com.lorvivel.wtf;

import android.bluetooth.BluetoothDevice;

/**
 * Names a Bluetooth device's type (BluetoothDevice.getType()) by its DEVICE_TYPE constant, as the
 * receivers name the device class by its BluetoothClass.Device constant; -1 (no type read) and any
 * other value give "UNKNOWN".
 */
public final class BluetoothTypeMapper {

    public static String mapType(int type) {
        switch (type) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                return "DEVICE_TYPE_CLASSIC";
            case BluetoothDevice.DEVICE_TYPE_LE:
                return "DEVICE_TYPE_LE";
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                return "DEVICE_TYPE_DUAL";
            default:
                return "UNKNOWN";
        }
    }
}
