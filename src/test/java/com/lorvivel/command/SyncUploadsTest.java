package com.lorvivel.command;

import static com.lorvivel.testing.SignedInApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.core.data.collectors.receivers.PowerBroadcastReceiver;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.testing.SignedInApp;
import com.lorvivel.testing.SignedInTest;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sync engine and its uploads: channels, Wi-Fi, BLE, sensors, device states, debug and engine logs. */
@RunWith(RobolectricTestRunner.class)
public class SyncUploadsTest extends SignedInTest {

    private boolean sync(boolean force, SyncType... types) throws Exception {
        final UUID[] done = {null};
        SyncManager.getInstance().startGroupSync(app, SyncSource.DataSyncJobService,
                new SyncGroup(force, requestId -> done[0] = requestId, types));
        return idleUntil(() -> done[0] != null);
    }

    @Test
    public void theRawDataSyncUploadsChannelsWifiAndBleAndDeletesWhatWasSent() throws Exception {
        StepsLoggingTable.logSteps(app, System.currentTimeMillis(), 42, 0);
        ContentValues host = new ContentValues();
        host.put("timestamp", System.currentTimeMillis());
        host.put("location_json_data", new JSONObject().put("ip", "192.168.1.7").toString());
        DatabaseHelper.getInstance(app).insert("visible_devices_in_network", host);
        BluetoothDetectedDevicesTableHandler.getInstance().insertScan(app, System.currentTimeMillis(), -60,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        final UUID[] done = {null};
        TimestampPrefs.syncWithServerIfNecessary(app, true, SyncSource.DataSyncJobService, requestId -> done[0] = requestId);
        assertTrue(idleUntil(() -> done[0] != null));
        assertEquals(42, server.getUploads(user.userId, "channels/steps").getJSONObject(0).getInt("steps"));
        assertEquals("192.168.1.7", server.getUploads(user.userId, "wifi").getJSONObject(0).getString("ip"));
        assertEquals("00:11:22:33:44:55", server.getUploads(user.userId, "bluetooth").getJSONObject(0).getString("address"));
        assertEquals(0, SignedInApp.rows(app, "table_steps_logging", null, null) + SignedInApp.rows(app, "visible_devices_in_network", null, null) + SignedInApp.rows(app, "bluetooth_detected_devices", null, null));
    }

    @Test
    public void theSecondaryTypesUploadSensorsDeviceStatesAndLogs() throws Exception {
        UserSession.getInstance(app).setShouldSendBackgroundLogForce(true);
        new PowerBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
        DeviceStateTableHandler.insert(app, DeviceStateTableHandler.createValues("wifi", "on", "test"));
        for (int i = 0; i < 160; i++) {
            LogTableHandler.log(app, com.lorvivel.android.utils.Logger.Category.SYNC_MANAGER, "test", "line " + i);
        }
        assertTrue(sync(true, SyncType.SENSORS, SyncType.DEVICE_STATE, SyncType.DEBUG_LOGS, SyncType.RAT_LOGS));
        assertEquals(1, server.getUploads(user.userId, "sensors/s_power_states").length());
        assertEquals("on", server.getUploads(user.userId, "device_states").getJSONObject(0).getString("stateValue"));
        assertTrue(server.getUploads(user.userId, "debug_logs").length() > 150);
        assertTrue(server.getUploads(user.userId, "ratatouille").length() > 0);
        assertEquals(0, SignedInApp.rows(app, "misc_events", null, null) + SignedInApp.rows(app, "device_state", null, null) + SignedInApp.rows(app, "ratatouille_logging", null, null));
    }

    @Test
    public void aSyncIsHeldBackWithoutNetworkAndBeforeItsInterval() throws Exception {
        StepsLoggingTable.logSteps(app, System.currentTimeMillis(), 7, 0);
        UserSession.getInstance(app).setLongValue(SyncType.CHANNELS.name(), System.currentTimeMillis());
        assertTrue(sync(false, SyncType.CHANNELS));
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(sync(true, SyncType.CHANNELS));
        assertEquals(0, server.getUploads(user.userId, "channels/steps").length());
        assertEquals(1, SignedInApp.rows(app, "table_steps_logging", null, null));
        assertFalse(server.getRequests().toString().contains("api/channels"));
    }
}
