package com.lorvivel.core.data.collectors.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.lorvivel.android.service.InternetConnectivityService;
import com.lorvivel.command.DatabaseHelper;
import com.lorvivel.command.UserSession;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.testing.SignedInApp;
import com.lorvivel.wtf.BluetoothDeviceStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Wi-Fi joins and leaves, network availability, the channels the Wi-Fi and Bluetooth collectors hand the engine, and Bluetooth events off the receiver thread. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityAndBluetoothTest {

    private Application app;
    private final LorvivelServer server = new LorvivelServer();
    private ConnectivityManager connectivity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SignedInApp.freshDevice(app);
        server.start();
        SignedInApp.useServer(app, server);
        UserSession.getInstance(app).setAccessToken("access-token");
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("Home");
        shadowOf(home).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(home).setRssi(-50);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(home);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void network(int type) {
        shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private String column(String table, String column) {
        try (Cursor cursor = DatabaseHelper.getInstance(app).query(table, new String[]{column}, null, null, null, "id", null)) {
            StringBuilder values = new StringBuilder();
            while (cursor.moveToNext()) {
                values.append(values.length() > 0 ? "\n" : "").append(cursor.getString(0));
            }
            return values.toString();
        }
    }

    @Test
    public void joiningAndLeavingWifiAreStoredPerAccessPointAndANetworkFetchesTheLabels() throws Exception {
        ServiceController<InternetConnectivityService> service = Robolectric.buildService(InternetConnectivityService.class).create();
        network(ConnectivityManager.TYPE_MOBILE);   // no access point joined yet: nothing to leave
        assertEquals("", column("visible_access_points", "column_json_bundle"));
        network(ConnectivityManager.TYPE_WIFI);
        // Command 28 (labels in 001) runs on each available network.
        assertTrue(SignedInApp.idleUntil(() -> server.getRequests().stream().filter("GET /api/labels"::equals).count() == 2));
        network(-1);

        String[] rows = column("visible_access_points", "column_json_bundle").split("\n");
        assertEquals(2, rows.length);
        JSONObject joined = new JSONObject(rows[0]);
        JSONObject left = new JSONObject(rows[1]);
        assertEquals("aa:bb:cc:dd:ee:ff Home true", joined.getString("mac") + " " + joined.getString("name") + " " + joined.getBoolean("connected"));
        assertEquals("aa:bb:cc:dd:ee:ff false", left.getString("mac") + " " + left.getBoolean("connected"));

        service.destroy();
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals(2, column("visible_access_points", "id").split("\n").length);
    }

    @Test
    public void theJoinedRouterAndTheConnectedBluetoothDeviceReachTheDetectionEngineAndTelephonyIsLogged() throws Exception {
        UserSession.getInstance(app).setShouldSendBackgroundLogForce(true);
        Robolectric.buildService(InternetConnectivityService.class).create();
        network(ConnectivityManager.TYPE_WIFI);
        BluetoothDevice headphones = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        new BluetoothBroadcastReceiver().onReceive(app, new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headphones));

        // The engine hands its channels back through persist(), kept in ratatouille_logging.
        assertTrue(SignedInApp.idleUntil(() -> column("ratatouille_logging", "column_json_bundle").contains("00:11:22:33:44:55")));
        String[] states = column("ratatouille_logging", "column_json_bundle").split("\n");
        JSONObject channels = new JSONObject(states[states.length - 1]).getJSONObject("channels");
        assertEquals("aa:bb:cc:dd:ee:ff", channels.getJSONObject("Router").getString("bssid"));
        assertTrue(channels.getJSONObject("Bluetooth").getBoolean("connected"));
        assertEquals("ACL_CONNECTED", column("misc_events", "event_type"));
        // With the background-log flag on, the receiver also logs the telephony values.
        assertTrue(column("device_state", "state_value").contains("\"serviceState\":\"inService\""));
    }

    @Test
    public void aBluetoothConnectionHandedToItsWorkerIsStoredAndItsDeviceKeptOnce() throws Exception {
        for (String event : new String[]{"ACL_CONNECTED", "ACL_DISCONNECTED", "ACL_CONNECTED"}) {
            WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(BluetoothBroadcastReceiverWork.class)
                    .setInputData(new Data.Builder().putString("eventName", event).putString("name", "Buds")
                            .putString("mac", "00:11:22:33:44:55").putInt("device", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES)
                            .putInt("type", BluetoothDevice.DEVICE_TYPE_CLASSIC).build()).build());
        }
        assertTrue(SignedInApp.idleUntil(() -> column("misc_events", "id").split("\n").length == 3));
        JSONObject value = new JSONObject(column("misc_events", "event_value").split("\n")[0]);
        assertEquals("Buds AUDIO_VIDEO_HEADPHONES DEVICE_TYPE_CLASSIC", value.getString("name") + " "
                + value.getString("device") + " " + value.getString("type"));
        assertFalse(value.has("uuids"));
        assertEquals("[00:11:22:33:44:55]", BluetoothDeviceStore.getInstance(app).getDevices().toString());
    }
}
