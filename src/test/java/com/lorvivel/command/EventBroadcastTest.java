package com.lorvivel.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.lorvivel.server.LorvivelServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import com.lorvivel.testing.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An event detected on the device is broadcast to the authorized apps it names, and to a pioneer. */
@RunWith(RobolectricTestRunner.class)
public class EventBroadcastTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();

    @Before
    public void setUp() throws Exception {
        SignedInApp.start(app, server, "com.lorvivel.android.receiver.LorvivelReceiver");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void broadcastsADetectedEventToTheInstalledAuthorizedAppsAndThePioneer() throws Exception {
        app.getSharedPreferences("lorvivel_preferences", 0).edit().putBoolean("lorvivel_sdk_key_im_a_pioneer", true).commit();
        NodeIdList event = new NodeIdList();
        event.eventType = "arrived_home";
        event.attributes = Collections.<String, Object>singletonMap("place", "home");
        // An id that is no authorized app gets nothing.
        event.nodeIds = new ArrayList<>(Arrays.asList("app-uid", "unknown-app"));
        RatatouilleTracker.getInstance(app).onUpdateOnEvent2(event, false);

        List<Intent> events = SignedInApp.broadcasts(app, "com.lorvivel.android.ACTION_LORVIVEL_EVENT");
        assertEquals(1, events.size());
        assertEquals(app.getPackageName(), events.get(0).getPackage());
        assertEquals("arrived_home", events.get(0).getStringExtra("com.lorvivel.android.EXTRA_EVENT_NAME"));
        assertEquals("home", new JSONObject(events.get(0).getStringExtra("metadata")).getString("place"));
        Intent pioneer = SignedInApp.broadcasts(app, "com.lorvivel.android.ACTION_PIONEER_RECEIVED").get(0);
        assertTrue(pioneer.getBooleanExtra("com.lorvivel.android.EXTRA_PIONEER_EVENT_DETECTED_LOCALLY", false));
        JSONObject pioneerEvent = new JSONObject(pioneer.getStringExtra("com.lorvivel.android.EXTRA_PIONEER_EVENT"));
        assertEquals("home", pioneerEvent.getJSONObject("actionEventResponse").getJSONObject("metadata").getString("place"));
    }
}
