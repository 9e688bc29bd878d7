package com.lorvivel.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;

import com.lorvivel.android.ble.BleDetectionService;
import com.lorvivel.android.receiver.ScanRequestReceiver;
import com.lorvivel.core.ScanPromptManager;
import com.lorvivel.server.AndroidKeyStoreStandIn;
import com.lorvivel.testing.SignedInApp;

import java.time.Duration;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** BLE scans and GATT reads, from the components Android starts. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {

    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void signedInWithRadios() {
        app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreStandIn.install();
        UserSession.getInstance(app).setAccessToken("token");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    // The scan request runs one BLE scan; each device is stored once, a result without a device is dropped.
    @Test
    public void bleScanRequestStoresEachDeviceOnce() throws Exception {
        new ScanRequestReceiver().onReceive(app, new Intent("com.lorvivel.android.ACTION_SCAN_BLE"));
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        callback.onLeScan(device, -60, new byte[0]);
        callback.onLeScan(device, -61, new byte[0]);
        callback.onLeScan(null, -70, new byte[0]);
        assertEquals(1, SignedInApp.rows(app, "bluetooth_detected_devices", "adress = ?", "AA:BB:CC:DD:EE:01"));
        assertEquals(1, SignedInApp.rows(app, "bluetooth_detected_devices", null, null));
    }

    // The device picker's scan asks for forced services discovery; once the scan ends, each device
    // it found is connected to and its GATT services are kept.
    @Test
    public void thePickersScanReadsTheGattServicesOfTheDevicesFound() throws Exception {
        ScanPromptManager.getInstance().start(Robolectric.buildActivity(Activity.class).setup().get());
        ServiceController<BleDetectionService> service = Robolectric.buildService(BleDetectionService.class,
                SignedInApp.startedService(app, BleDetectionService.class)).create().startCommand(0, 1);
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        assertTrue(SignedInApp.idleUntil(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty()));
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(SignedInApp.idleUntil(() -> !shadowOf(device).getBluetoothGatts().isEmpty()));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        UUID serviceUuid = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertTrue(SignedInApp.idleUntil(() -> SignedInApp.rows(app, "bluetooth_devices", "adress = ?", "AA:BB:CC:DD:EE:02") == 1));
        Cursor cursor = DatabaseHelper.getInstance(app).query("bluetooth_devices", null, null, null, null, null, null);
        cursor.moveToFirst();
        assertTrue(cursor.getString(cursor.getColumnIndex("column_json_bundle")).contains(serviceUuid.toString()));
        cursor.close();
        service.destroy();
    }
}
