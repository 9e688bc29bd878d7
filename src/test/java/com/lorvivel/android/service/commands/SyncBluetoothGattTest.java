package com.lorvivel.android.service.commands;

import static com.lorvivel.testing.SignedInApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.android.database.BleDeviceReporter;
import com.lorvivel.android.database.BluetoothDevicesTableHandler;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.command.LorvivelController;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.testing.SignedInApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The 002 sync that ACTION_DATA_SYNC_REQUIRED asks for sends command 38, which uploads one GATT device per run. In a class of its own:
 * UserSession keeps the first test's preferences while ApiConfig follows the next test's, which
 * one process (one Application) never sees.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncBluetoothGattTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();

    @After
    public void tearDown() {
        LorvivelController.logout2(app);
        server.stop();
    }

    @Test
    public void theFullSyncUploadsTheFirstUnsyncedGattDeviceAndMarksItSynced() throws Exception {
        SignedInApp user = SignedInApp.start(app, server, "com.host.EventReceiver");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BleDeviceReporter.getInstance().reportDevice(app, adapter.getRemoteDevice("00:11:22:33:44:66"),
                new JSONObject().put("services", new JSONArray().put("180f")));
        BleDeviceReporter.getInstance().reportDevice(app, adapter.getRemoteDevice("00:11:22:33:44:77"), new JSONObject());
        // Only the commands of the sync run: the sign-in's own (its location registration among them) are dropped.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        app.sendBroadcast(new Intent("com.lorvivel.android.ACTION_DATA_SYNC_REQUIRED")
                .putExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", SyncSource.DataSyncJobService.ordinal()));
        shadowOf(Looper.getMainLooper()).idle();
        LorvivelService service = Robolectric.buildService(LorvivelService.class).create().get();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (LorvivelService.class.getName().equals(started.getComponent().getClassName())) {
                service.onStartCommand(started, 0, 1);
            }
        }
        assertTrue(idleUntil(() -> BluetoothDevicesTableHandler.getInstance().getRecordsToSync(app, null).length() == 1));
        JSONObject sent = server.getUploads(user.userId, "bluetooth/gatt").getJSONObject(0);
        assertEquals("00:11:22:33:44:66", sent.getString("address"));
        assertEquals("180f", sent.getJSONArray("services").get(0));
        assertEquals(1, server.getUploads(user.userId, "bluetooth/gatt").length());
    }
}
