package com.lorvivel.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;

import com.lorvivel.android.ble.BleDetectionService;
import com.lorvivel.android.service.ble.ScanBleJobService;
import com.lorvivel.command.UserSession;
import com.lorvivel.testing.SignedInApp;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The periodic remote-device scan (BLE and Wi-Fi together) and home-network discovery, as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScanJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;

    @Before
    public void signedInWithRadios() throws Exception {
        // The Play services version that play-services-basement's manifest adds on a merged build.
        android.content.pm.ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putInt("com.google.android.gms.version", 12451000);
        // Each test counts the rows of its own scans in a database of its own.
        SignedInApp.freshDevice(app);
        UserSession.getInstance(app).setAccessToken("token");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ScanResult result = new ScanResult();
        result.SSID = "home";
        result.BSSID = "00:11:22:33:44:91";
        result.level = -50;
        shadowOf(wifi).setScanResults(Arrays.asList(result));
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
    }

    // The job scans both radios, stores what they see and finishes once both scans end; a second start
    // within the quarter hour scans nothing.
    @Test
    public void theScanJobStoresBothScansAndWaitsAQuarterHour() throws Exception {
        ScanJobService job = Robolectric.buildService(ScanJobService.class).create().get();
        assertTrue(job.onStartJob(SignedInApp.jobParameters(1003, new PersistableBundle())));
        assertTrue(SignedInApp.idleUntil(() -> shadowOf(adapter).getSingleLeScanCallback() != null));
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("AA:BB:CC:DD:EE:91"), -60, new byte[0]);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertTrue(SignedInApp.idleUntil(() -> SignedInApp.rows(app, "visible_access_points", "column_json_bundle LIKE ?", "%00:11:22:33:44:91%") == 1));
        assertFalse(shadowOf(job).getIsJobFinished());
        // The BLE scan stops after its 8 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(SignedInApp.idleUntil(() -> shadowOf(job).getIsJobFinished()));
        assertEquals(1, SignedInApp.rows(app, "bluetooth_detected_devices", "adress = ?", "AA:BB:CC:DD:EE:91"));
        assertFalse(shadowOf(job).getIsRescheduleNeeded());

        assertFalse(Robolectric.buildService(ScanJobService.class).create().get().onStartJob(SignedInApp.jobParameters(1003, new PersistableBundle())));
    }

    // Jobs 1004 and 1003, the Wi-Fi and BLE scans: each scan holds back its own job for five minutes, and only its own.
    @Test
    public void eachScanJobWaitsForItsOwnLastScan() throws Exception {
        ScanVisibleAccessPointJobService wifiJob = Robolectric.buildService(ScanVisibleAccessPointJobService.class).create().get();
        assertTrue(wifiJob.onStartJob(SignedInApp.jobParameters(1004, new PersistableBundle())));
        Robolectric.buildService(VisibleAccessPointsService.class, SignedInApp.startedService(app, VisibleAccessPointsService.class)).create().startCommand(0, 1);
        assertTrue(SignedInApp.idleUntil(() -> SignedInApp.rows(app, "visible_access_points", "column_json_bundle LIKE ?", "%00:11:22:33:44:91%") == 1));
        assertFalse(wifiJob.onStartJob(SignedInApp.jobParameters(1004, new PersistableBundle())));

        ScanBleJobService bleJob = Robolectric.buildService(ScanBleJobService.class).create().get();
        assertTrue(bleJob.onStartJob(SignedInApp.jobParameters(1003, new PersistableBundle())));
        Robolectric.buildService(BleDetectionService.class, SignedInApp.startedService(app, BleDetectionService.class)).create().startCommand(0, 1);
        assertTrue(SignedInApp.idleUntil(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty()));
        assertFalse(bleJob.onStartJob(SignedInApp.jobParameters(1003, new PersistableBundle())));
    }

    // On Wi-Fi and charging, the discovery stores each host of the subnet that answers (here the only other
    // address of a /30 around 127.0.0.2) and the service waits for its completion broadcast.
    @Test
    public void networkDiscoveryStoresTheHostsThatAnswer() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 127 | 2 << 24;
        dhcp.netmask = 0xFCFFFFFF;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        Robolectric.buildService(NetworkDiscoverIntentService.class).create().startCommand(0, 1);
        assertTrue(SignedInApp.idleUntil(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "lorvivel_network_discover_completed".equals(intent.getAction()))));
        assertEquals(1, SignedInApp.rows(app, "visible_devices_in_network", "location_json_data LIKE ?", "%\"ip\":\"127.0.0.1\"%"));
    }
}
