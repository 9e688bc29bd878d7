package com.lorvivel.command;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.lorvivel.android.receiver.LorvivelReceiver;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.testing.SignedInApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app coming to the foreground syncs its channels, remote configuration and
 * engagements. In a JVM of its own: the detector is a process-wide singleton on the first Application.
 */
@RunWith(RobolectricTestRunner.class)
public class ForegroundDetectorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void appComingToTheForegroundSyncsTheRemoteConfiguration() throws Exception {
        SignedInApp.start(app, server, LorvivelReceiver.class.getName());
        UserSession.getInstance(app).setEngagementEnabled(true);
        assertFalse(server.getRequests().contains("GET /api/users/preferences"));
        // The client the sign-in created watches the host's activities.
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(server.getRequests().toString(), SignedInApp.idleUntil(() -> server.getRequests().contains("GET /api/users/preferences")));
    }
}
