package com.lorvivel.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.lorvivel.core.data.collectors.receivers.PowerBroadcastReceiver;
import com.lorvivel.ratatouille.RatatouilleConfig;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.testing.SignedInApp;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An event the engine detects is broadcast to the apps subscribed to it. */
@RunWith(RobolectricTestRunner.class)
public class DetectedEventBroadcastTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();

    @After
    public void tearDown() {
        RatatouilleTracker.getInstance(app).ratatouille.shutdown();
        server.stop();
    }

    private List<Intent> appEvents() {
        return SignedInApp.broadcasts(app, "com.lorvivel.android.ACTION_LORVIVEL_EVENT");
    }

    // The installed authorized app subscribed to the detected event gets it, once; a subscription to
    // another event brings nothing more.
    @Test
    public void anEventDetectedOnTheDeviceReachesTheAppsSubscribedToIt() throws Exception {
        SignedInApp.start(app, server, "com.lorvivel.android.receiver.LorvivelReceiver");
        EventSubscribersTable.replaceSubscriber(app, "arrived_home", "app-uid", "subscription-1", null, null);
        EventSubscribersTable.replaceSubscriber(app, "left_home", "app-uid", "subscription-2", null, null);
        RatatouilleTracker.getInstance(app).ratatouille.setConfig(new RatatouilleConfig(
                new JSONObject("{\"version\":\"2.4\",\"events\":{\"Charger\":\"arrived_home\"}}")));
        new PowerBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertTrue(SignedInApp.idleUntil(() -> appEvents().size() == 1) || SignedInApp.idleUntil(() -> appEvents().size() == 1));
        Intent event = appEvents().get(0);
        assertEquals(app.getPackageName(), event.getPackage());
        assertEquals("arrived_home", event.getStringExtra("com.lorvivel.android.EXTRA_EVENT_NAME"));
        assertEquals("Charger", new JSONObject(event.getStringExtra("metadata")).getString("channel"));
        SignedInApp.idleUntil(() -> server.getEvents().length() == 1);
        assertEquals(1, appEvents().size());
    }
}
