package com.lorvivel.android.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PersistableBundle;
import android.provider.Settings;

import com.lorvivel.android.service.commands.Command;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.testing.SignedInApp;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * In the 002 service and the 003 job, a command id sent as the program sends it (an
 * intent to LorvivelService, a CommandJob's extras) reaches its command; without network the
 * command is stored and replayed once the network is back.
 */
@RunWith(RobolectricTestRunner.class)
public class LorvivelServiceCommandTest extends CommandsByIdTest {

    /**
     * In 002, LorvivelService queues command 27 without network, and its command 39
     * replays it. In 003, CommandJob runs the serialised command of its extras through
     * the 003 executor. An unknown id reaches no command in either. (One test: the SDK's singletons
     * and WorkManager keep the first test's Application.)
     */
    @Test
    public void theServiceAndTheJobRunCommandsById() throws Exception {
        LorvivelService service = Robolectric.buildService(LorvivelService.class).create().get();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        service.onStartCommand(command(27).putExtra("com.lorvivel.android.EXTRA_REGISTRATION_ID", "reg-service")
                .putExtra("com.lorvivel.android.AUTHORIZED_APP", app.getPackageName()), 0, 1);
        assertTrue(queued(service, 27));
        service.onStartCommand(command(99), 0, 2);
        runJob(new JSONObject().put("command", 99));
        assertFalse(queued(service, 99));
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        service.onStartCommand(command(39), 0, 3);
        assertTrue(SignedInApp.idleUntil(() -> registered("reg-service")));

        runJob(new JSONObject().put("command", 26).put("registrationId", "reg-job")
                .put("registeredApplicationPackage", app.getPackageName()));
        assertTrue(SignedInApp.idleUntil(() -> registered("reg-job")));
    }

    private static boolean queued(LorvivelService service, int id) {
        for (Command pending : com.lorvivel.core.PendingCommandTable.getInstance().getPendingCommands(service)) {
            if (pending.getCommand() == id) {
                return true;
            }
        }
        return false;
    }

    private void runJob(JSONObject command) throws Exception {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("EXTRA_COMMAND", command.toString());
        Robolectric.buildService(CommandJob.class).create().get().onStartJob(SignedInApp.jobParameters(65, extras));
    }
}
