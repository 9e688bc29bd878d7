package com.lorvivel.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.android.database.BleDeviceReporter;
import com.lorvivel.android.receiver.LorvivelReceiver;
import com.lorvivel.command.PendingCommandTable;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;
import com.lorvivel.testing.SignedInApp;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * In the 001 layer, a command id sent as the program sends it (a broadcast the 001
 * receiver turns into CommandService work) reaches its command; without network the 001 and 002
 * commands are stored, each under its layer, and the network's return replays each once.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandServiceTest extends CommandsByIdTest {

    private void registrationUpdated(String code) {
        new LorvivelReceiver().onReceive(app, new Intent("com.lorvivel.android.ACTION_GCM_REGISTRATION_ID_UPDATED")
                .putExtra("com.lorvivel.android.AUTHORIZED_APP", app.getPackageName())
                .putExtra("com.lorvivel.android.EXTRA_REGISTRATION_ID", code));
    }

    /** Runs the LorvivelService commands the program started since the last call, as Android would. */
    private void runStartedLorvivelService() {
        shadowOf(Looper.getMainLooper()).idle();
        LorvivelService service = Robolectric.buildService(LorvivelService.class).create().get();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (LorvivelService.class.getName().equals(started.getComponent().getClassName())) {
                service.onStartCommand(started, 0, 1);
            }
        }
    }

    private boolean workDone() throws Exception {
        return WorkManager.getInstance(app).getWorkInfos(WorkQuery.Builder.fromStates(
                Arrays.asList(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)).build()).get().isEmpty();
    }

    /**
     * The receiver's command reaches the push registration through CommandWorker. Without
     * network the push registration (001 26), the host's external id (001 63) and the
     * sync's GATT upload (002 38) are queued; CONNECTIVITY_ACTION, received by the receiver that the
     * collection's InternetConnectivityService registers, replays each once through 001 command 27 and
     * 002 command 39, and the table is left empty. An unknown id reaches no command: nothing is
     * queued. (One test: the SDK's singletons and WorkManager keep the first test's
     * Application.)
     */
    @Test
    public void commandsRunByIdAndOfflineOnesAreReplayedWhenTheNetworkIsBack() throws Exception {
        registrationUpdated("reg-online");
        assertTrue(SignedInApp.idleUntil(() -> registered("reg-online")));
        // The login's own commands are done; those the stand-in does not serve leave the queue.
        assertTrue(SignedInApp.idleUntil(this::workDone));
        PendingCommandTable.getInstance().clearTable(app);
        // The service the collection start runs, which registers the connectivity receiver.
        Robolectric.buildService(InternetConnectivityService.class).create();
        BleDeviceReporter.getInstance().reportDevice(app, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"), new JSONObject());
        // Only the services started from here on run: the sign-in's own (its location registration among them) are dropped.
        while (shadowOf(app).getNextStartedService() != null) {
        }

        shadowOf(connectivity()).setActiveNetworkInfo(null);
        registrationUpdated("reg-offline");
        assertTrue(LorvivelApiClient.getClient(app, "app-uid", "app-secret").setExternalId("ext-1"));
        app.sendBroadcast(new Intent("com.lorvivel.android.ACTION_DATA_SYNC_REQUIRED")
                .putExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", SyncSource.DataSyncJobService.ordinal()));
        runStartedLorvivelService();
        Robolectric.buildService(CommandService.class, command(99)).create().startCommand(0, 1);
        assertTrue(SignedInApp.idleUntil(() -> workDone() && SignedInApp.rows(app, "table_network_pending_commands", null, null) == 3));
        assertEquals(1, SignedInApp.rows(app, "table_network_pending_commands", "column_json_bundle LIKE ?", "%\"layer\":\"002\"%"));
        int requests = server.getRequests().size();

        shadowOf(connectivity()).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runStartedLorvivelService();
        assertTrue(SignedInApp.idleUntil(() -> workDone() && registered("reg-offline")
                && server.getUploads(signedIn.userId, "bluetooth/gatt").length() > 0
                && "ext-1".equals(server.getUser(signedIn.userId).optString("externalId"))));
        List<String> replayed = server.getRequests().subList(requests, server.getRequests().size());
        assertEquals(1, Collections.frequency(replayed, "PUT /api/users/register_device"));
        assertEquals(1, Collections.frequency(replayed, "POST /api/v1/users/current/external_ids"));
        assertEquals(1, server.getUploads(signedIn.userId, "bluetooth/gatt").length());
        assertEquals(0, SignedInApp.rows(app, "table_network_pending_commands", null, null));
    }
}
