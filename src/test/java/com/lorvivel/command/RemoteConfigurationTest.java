package com.lorvivel.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.lorvivel.android.receiver.LorvivelReceiver;
import com.lorvivel.android.service.CommandService;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.testing.SignedInApp;
import com.placer.client.Placer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 80 and 81: remote configuration (command 62, api/users/preferences) and the version check (command 44,
 * api/validate). In a JVM of its own: the sync engine's executor is a process-wide singleton.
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
        server.stop();
    }

    @Test
    public void remoteConfigurationAndTheVersionCheckApplyWhatTheServerAnswers() throws Exception {
        server.setPreference("places_service", true);
        server.setPreference("places_service_key", "places-key");
        server.setPreference("logLevel", "ERROR");
        server.setPreference("engagement_enabled", true);
        server.setMinimumVersion(5);
        for (int command : new int[]{62, 44}) {
            Intent intent = new Intent(app, CommandService.class).putExtra("com.lorvivel.android.EXTRA_COMMAND", command)
                    .putExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", true);
            new Thread(() -> CommandService.handleWork(app, intent)).start();
        }
        // engagement_enabled is the last preference applied.
        assertTrue(SignedInApp.idleUntil(() -> UserSession.getInstance(app).isEngagementEnabled()));
        assertTrue(Placer.isActive(app));
        assertEquals(Logger.Level.ERROR, UserSession.getInstance(app).getLogLevel());
        assertTrue(SignedInApp.idleUntil(() -> app.getSharedPreferences("lorvivel_preferences", 0).getInt("key_minimum_version_number", 0) == 5));
    }
}
