package com.lorvivel.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lorvivel.android.receiver.LorvivelReceiver;
import com.lorvivel.android.service.CommandService;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.testing.SignedInApp;
import com.placer.client.Placer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Remote configuration (command 62, api/users/preferences), and on ACTION_NETWORK_IS_ACTIVE the
 * version check (command 44, api/validate) and the significant places (command 12). In a JVM of its own: the sync
 * engine's executor is a process-wide singleton.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigurationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();

    @Before
    public void setUp() throws Exception {
        SignedInApp.start(app, server, LorvivelReceiver.class.getName());
    }

    @After
    public void tearDown() {
        LorvivelController.logout2(app);
        server.stop();
    }

    @Test
    public void remoteConfigurationAppliesWhatTheServerAnswers() throws Exception {
        server.setPreference("places_service", true);
        server.setPreference("places_service_key", "places-key");
        server.setPreference("logLevel", "ERROR");
        server.setPreference("engagement_enabled", true);
        Intent intent = new Intent(app, CommandService.class).putExtra("com.lorvivel.android.EXTRA_COMMAND", 62)
                .putExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", true);
        new Thread(() -> CommandService.handleWork(app, intent)).start();
        // engagement_enabled is the last preference applied.
        assertTrue(SignedInApp.idleUntil(() -> UserSession.getInstance(app).isEngagementEnabled()));
        assertTrue(Placer.isActive(app));
        assertEquals(Logger.Level.ERROR, UserSession.getInstance(app).getLogLevel());
    }

    /** The LorvivelService commands (ids) that the broadcast started, each run as Android would run it. */
    private List<Integer> networkIsActive() {
        while (shadowOf(app).getNextStartedService() != null) {
            // started before: not the broadcast's
        }
        app.sendBroadcast(new Intent("com.lorvivel.android.ACTION_NETWORK_IS_ACTIVE"));
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> commands = new ArrayList<>();
        LorvivelService service = Robolectric.buildService(LorvivelService.class).create().get();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (LorvivelService.class.getName().equals(started.getComponent().getClassName())) {
                commands.add(started.getIntExtra("com.lorvivel.android.EXTRA_COMMAND", -1));
                service.onStartCommand(started, 0, 1);
            }
        }
        return commands;
    }

    // 002 ServiceScheduler.refreshPlacesIfAuthorized: the version check at most every 3 h, the
    // significant places at most daily.
    @Test
    public void theNetworkComingBackChecksTheVersionAndFetchesTheSignificantPlacesOnceInTheirIntervals() throws Exception {
        server.setMinimumVersion(5);
        assertEquals(Arrays.asList(12, 44), networkIsActive());
        assertTrue(SignedInApp.idleUntil(() -> app.getSharedPreferences("lorvivel_preferences", 0).getInt("key_minimum_version_number", 0) == 5
                && server.getRequests().toString().contains("GET /api/places/significant?limit=10")));
        assertTrue(SignedInApp.idleUntil(() -> Arrays.toString(shadowOf(app).getBroadcastIntents().toArray()).contains("ACTION_USER_DATA_UPDATED")));
        assertEquals(new ArrayList<Integer>(), networkIsActive());
    }
}
