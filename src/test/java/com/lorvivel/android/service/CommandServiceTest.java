package com.lorvivel.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.lorvivel.android.receiver.LorvivelReceiver;
import com.lorvivel.command.NodeIdList;
import com.lorvivel.command.PendingCommandTable;
import com.lorvivel.command.RatatouilleTracker;
import com.lorvivel.command.SendPushRegistrationIdCommand;
import com.lorvivel.command.ServiceCommand;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.testing.SignedInApp;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 62 and 66 in the 001 layer: a command id sent as the program sends it (a broadcast the 001
 * receiver turns into CommandService work) reaches its command; without network the command is
 * stored and replayed once the network is back, apart from the 002 layer's queued commands.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandServiceTest extends CommandsByIdTest {

    private void registrationUpdated(String code) {
        new LorvivelReceiver().onReceive(app, new Intent("com.lorvivel.android.ACTION_GCM_REGISTRATION_ID_UPDATED")
                .putExtra("com.lorvivel.android.AUTHORIZED_APP", app.getPackageName())
                .putExtra("com.lorvivel.android.EXTRA_REGISTRATION_ID", code));
    }

    /**
     * Job 62: the receiver's command reaches the push registration through CommandWorker. Job 66
     * (001): without network the same command is stored, and once the network is back the next
     * event posted replays it as the same command. An unknown id reaches no command: nothing is
     * sent, nothing is queued. (One test: the SDK's singletons and WorkManager keep the first
     * test's Application.)
     */
    @Test
    public void commandsRunByIdAndOfflineOnesAreReplayed() throws Exception {
        registrationUpdated("reg-online");
        assertTrue(SignedInApp.idleUntil(() -> registered("reg-online")));
        // The login's own commands are done; those the stand-in does not serve leave the queue.
        assertTrue(SignedInApp.idleUntil(() -> WorkManager.getInstance(app).getWorkInfos(
                WorkQuery.Builder.fromStates(Arrays.asList(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)).build()).get().isEmpty()));
        PendingCommandTable.getInstance().clearTable(app);

        shadowOf(connectivity()).setActiveNetworkInfo(null);
        registrationUpdated("reg-offline");
        assertTrue(SignedInApp.idleUntil(() -> pendingPushRegistrations() == 1));
        // The 002 layer queues its own command 27 in the same table.
        LorvivelService service = Robolectric.buildService(LorvivelService.class).create().get();
        service.onStartCommand(command(27).putExtra("com.lorvivel.android.EXTRA_REGISTRATION_ID", "reg-002")
                .putExtra("com.lorvivel.android.AUTHORIZED_APP", app.getPackageName()), 0, 1);
        int requests = server.getRequests().size();
        Robolectric.buildService(CommandService.class, command(99)).create().startCommand(0, 1);
        SignedInApp.idleUntil(() -> false);
        assertEquals(requests, server.getRequests().size());
        assertEquals(1, PendingCommandTable.getPendingCommands(app).size());

        shadowOf(connectivity()).setActiveNetworkInfo(network);
        // Each layer replays only what it queued: the 002 command 39 sends its registration and
        // leaves the 001 one queued.
        service.onStartCommand(command(39), 0, 2);
        assertTrue(SignedInApp.idleUntil(() -> registered("reg-002")));
        assertEquals(1, pendingPushRegistrations());
        NodeIdList event = new NodeIdList();
        event.eventType = "arrived_home";
        event.nodeIds = new ArrayList<>();
        RatatouilleTracker.getInstance(app).onUpdateOnEvent2(event, false);
        assertTrue(SignedInApp.idleUntil(() -> registered("reg-offline")));
        assertEquals(0, pendingPushRegistrations());
    }

    private int pendingPushRegistrations() {
        int count = 0;
        for (ServiceCommand pending : PendingCommandTable.getPendingCommands(app)) {
            count += pending instanceof SendPushRegistrationIdCommand ? 1 : 0;
        }
        return count;
    }
}
