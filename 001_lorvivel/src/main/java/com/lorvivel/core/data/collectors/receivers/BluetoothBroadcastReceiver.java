package com.lorvivel.core.data.collectors.receivers;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.ratatouille.channels.BluetoothChannelData;
import com.lorvivel.ratatouille.channels.RatatouilleChannelName;
import com.lorvivel.command.RatatouilleTracker;

import java.util.Arrays;

import org.json.JSONException;

/**
 * Handles ACL connect and disconnect. The device extra is flattened into name, mac, device class,
 * uuids and type, and the connection state is pushed to the tracker.
 */
public class BluetoothBroadcastReceiver extends BaseBroadcastReceiver {

    @Override
    protected final String[] getActions() {
        return new String[]{"android.bluetooth.device.action.ACL_CONNECTED", "android.bluetooth.device.action.ACL_DISCONNECTED"};
    }

    @Override
    protected final void addExtra(Context context, String key, Object value) throws JSONException {
        // Only the device extra is intercepted. Other extras go through the base filtering.
        if ("android.bluetooth.device.extra.DEVICE".equalsIgnoreCase(key)) {
            BluetoothDevice bluetoothDevice = (BluetoothDevice) value;
            if (bluetoothDevice != null) {
                putPayload("name", bluetoothDevice.getName());
                putPayload("mac", bluetoothDevice.getAddress());
                BluetoothClass bluetoothClass = bluetoothDevice.getBluetoothClass();
                if (bluetoothClass != null) {
                    putPayload("device", Integer.valueOf(bluetoothClass.getDeviceClass()));
                }
                // getUuids needs API 15 and getType needs API 18. On older releases those keys are
                // left out.
                if (Build.VERSION.SDK_INT >= 15) {
                    // Arrays.toString returns "null" when no UUIDs are cached, and that string is
                    // stored.
                    putPayload("uuids", Arrays.toString(bluetoothDevice.getUuids()));
                }
                if (Build.VERSION.SDK_INT >= 18) {
                    putPayload("type", Integer.valueOf(bluetoothDevice.getType()));
                }
                RatatouilleTracker tracker = RatatouilleTracker.getInstance(context);
                // true for connected, false for disconnected. The timestamp is the epoch seconds
                // set in handleBroadcast before extras were processed.
                boolean equalsIgnoreCase = BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(this.action);
                long j = this.timestamp;
                String address = bluetoothDevice.getAddress();
                BluetoothChannelData data = new BluetoothChannelData(equalsIgnoreCase, j, address);
                // If the tracker's instance is null, the update is only logged. The payload fields
                // are already stored either way.
                if (tracker.ratatouille != null) {
                    tracker.ratatouille.updateChannelData(RatatouilleChannelName.Bluetooth, data, null);
                    return;
                } else {
                    Logger.log(tracker.context.getApplicationContext(), Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.RAT, "Tracker", "updateBluetoothConnectionData()", "Ratatouille instance is null, cannot perform action");
                    return;
                }
            }
            // With a null device the payload is unchanged, and the base class still inserts the
            // row.
            Logger.log(context, Logger.Level.ERROR, Logger.Category.RECEIVER, Logger.Type.DEFAULT, BluetoothBroadcastReceiver.class.getSimpleName(), "handleExtraBLE()", "BluetoothDevice extracted from Intent is null");
            return;
        }
        super.addExtra(context, key, value);
    }
}
