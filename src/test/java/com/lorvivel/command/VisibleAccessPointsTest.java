package com.lorvivel.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.lorvivel.android.service.VisibleAccessPointsService;
import com.lorvivel.server.AndroidKeyStoreStandIn;
import com.lorvivel.testing.SignedInApp;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Visible access points in a class of their own: the SDK's database and session singletons keep the first test's
 * Application, so a Wi-Fi scan after other tests in one JVM would write where the test does not read.
 */
@RunWith(RobolectricTestRunner.class)
public class VisibleAccessPointsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void visibleAccessPoint(String bssid) {
        AndroidKeyStoreStandIn.install();
        UserSession.getInstance(app).setAccessToken("token");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ScanResult result = new ScanResult();
        result.SSID = "home";
        result.BSSID = bssid;
        result.level = -50;
        shadowOf(wifi).setScanResults(Arrays.asList(result));
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
    }

    // A Wi-Fi scan stores every visible access point once the results arrive; none without location permission.
    @Test
    public void visibleAccessPointsAreStoredOnlyWithLocationPermission() throws Exception {
        visibleAccessPoint("00:11:22:33:44:90");
        ServiceController<VisibleAccessPointsService> refused = Robolectric.buildService(VisibleAccessPointsService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The receiver runs on the service's own thread: it must be done before permission is granted below.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("BaseService")) {
                shadowOf(looper).idle();
            }
        }
        assertEquals(0, SignedInApp.rows(app, "visible_access_points", "column_json_bundle LIKE ?", "%00:11:22:33:44:90%"));
        refused.destroy();

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The scan that the service starts broadcasts its own results.
        Robolectric.buildService(VisibleAccessPointsService.class).create().startCommand(0, 1);
        assertTrue(SignedInApp.idleUntil(() -> SignedInApp.rows(app, "visible_access_points", "column_json_bundle LIKE ?", "%00:11:22:33:44:90%") == 1));
    }
}
