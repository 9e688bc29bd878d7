package com.lorvivel.android.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.lorvivel.core.BluetoothDeviceCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The connected Bluetooth device is kept from the ACL broadcasts, and cleared on disconnect. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothStateReceiverTest {

    @Test
    public void keepsTheConnectedDevice() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothStateReceiver receiver = new BluetoothStateReceiver();
        // The cache drops entries older than the last boot: let the device have been up for an hour.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));

        receiver.onReceive(context, new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertEquals("00:11:22:33:44:55", BluetoothDeviceCache.getInstance(context).getConnectedDevice().getDeviceId());

        receiver.onReceive(context, new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertNull(BluetoothDeviceCache.getInstance(context).getConnectedDevice().getDeviceId());
    }
}
