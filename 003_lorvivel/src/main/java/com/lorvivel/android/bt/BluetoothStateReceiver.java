package com.lorvivel.android.bt;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.object.ValuePair;
import com.lorvivel.core.BluetoothDeviceCache;

/**
 * Manifest receiver, turned on and off with the others by LorvivelManager.setReceiversEnabled. It
 * keeps the connected Bluetooth device in BluetoothDeviceCache: ACL_CONNECTED stores its address,
 * ACL_DISCONNECTED clears it.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction()) && device != null) {
            BluetoothDeviceCache.getInstance(context).saveConnectedDevice(device.getAddress());
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
            BluetoothDeviceCache.getInstance(context).saveConnectedDevice(null);
        }
    }

    /** True while a device connected since boot has not disconnected. */
    public static boolean isConnected(Context context) {
        return getConnectedDevice(context) != null;
    }

    /** The connected device: first is its address (only the address is kept), or null if none. */
    public static ValuePair getConnectedDevice(Context context) {
        BluetoothDeviceCache.CachedDevice device = BluetoothDeviceCache.getInstance(context).getConnectedDevice();
        if (device == null || device.getDeviceId() == null) {
            return null;
        }
        return new ValuePair(device.getDeviceId(), null, null);
    }
}
