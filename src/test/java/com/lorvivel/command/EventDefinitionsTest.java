package com.lorvivel.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.lorvivel.android.service.CommandService;
import com.lorvivel.resources.authentication.AnonymousAuthenticateCallBack;
import com.lorvivel.resources.authentication.AnonymousAuthenticateData;
import com.lorvivel.sdk.object.AnonymousAuthenticationRequest;
import com.lorvivel.sdk.service.SimulateEventCallBack;
import com.lorvivel.sdk.service.SubscriptionRequestCallbacks;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.testing.SignedInApp;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The event catalogue synced after login, and after a failure; shouldSubscribeToEvent and getLocationBasedEvents. */
@RunWith(RobolectricTestRunner.class)
public class EventDefinitionsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();
    private final int[] done = {0};
    private LorvivelApiClient client;

    @Before
    public void setUp() throws Exception {
        SignedInApp.prepareDevice(app);
        server.start();
        server.registerApp("app-uid", "app-secret", "Host", app.getPackageName(), null, new JSONArray());
        server.setSilentTokensByPush(false);
        server.addEventDefinition(definition("leaving_work", 2).put("predefinedParams", new JSONObject()
                .put("place", new JSONObject().put("label", "work")).put("radius", 100)));
        server.addEventDefinition(definition("arrived_home", 2).put("predefinedParams", new JSONObject()
                .put("place", new JSONObject().put("label", "home"))));
        server.addEventDefinition(definition("started_running", 2));
        server.addEventDefinition(definition("draft_event", 1));
        LorvivelEndpoints.clearCache();
        SignedInApp.useServer(app, server);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done[0]++;
            }
        }, new IntentFilter("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE"));
        client = LorvivelApiClient.getClient(app, "app-uid", "app-secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static JSONObject definition(String name, int state) throws Exception {
        return new JSONObject().put("name", name).put("code", "code-" + name).put("state", state)
                .put("lorvivelId", "event-" + name).put("params", new JSONArray()
                        .put(new JSONObject().put("name", "speed").put("type", "number")));
    }

    /** The subscription's and the simulated event's results. */
    private static class Results extends ArrayList<String> implements SubscriptionRequestCallbacks, SimulateEventCallBack {
        @Override
        public void onSuccess(String eventName, Bundle resultData, String identifier) {
            add("ok " + identifier);
        }

        @Override
        public void onFailure(String eventName, Bundle resultData, int errorCode) {
            add("failed " + errorCode);
        }

        @Override
        public void onSuccess(String eventName) {
            add("ok " + eventName);
        }

        @Override
        public void onFailure(String eventName, String message) {
            add(message);
        }
    }

    private void logInAndSync() throws Exception {
        client.authenticate(new AnonymousAuthenticationRequest("push-token"), new AnonymousAuthenticateCallBack() {
            @Override
            public void onSuccess(AnonymousAuthenticateData data) {
            }

            @Override
            public void onFailure(int errorCode) {
            }
        });
        for (int i = 0; i < 1000 && done[0] == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, done[0]);
    }

    @Test
    public void loginSyncsTheCatalogueThatDecidesWhichEventsToSubscribe() throws Exception {
        logInAndSync();
        assertTrue(server.getRequests().contains("GET /api/event_definitions/"));
        assertEquals("speed", EventDefinitionTableHandler.getDefinitionByName(app, "arrived_home").mParams.get(0).mName);
        assertTrue(client.shouldSubscribeToEvent("arrived_home"));
        assertFalse(client.shouldSubscribeToEvent("no_such_event"));
        assertFalse(client.shouldSubscribeToEvent("draft_event"));
        assertFalse(client.shouldSubscribeToEvent(""));
        // "radius" is a plain value: only the params carrying a label make an event location based
        assertEquals(Arrays.asList("arrived_home", "leaving_work"), client.getLocationBasedEvents());
        // An event the catalogue serves can be subscribed to and posted.
        Results results = new Results();
        client.subscribeToEvent("started_running", "run", results);
        client.simulateAnEvent("started_running", results);
        assertTrue(SignedInApp.idleUntil(() -> results.size() == 2));
        assertTrue(results.containsAll(Arrays.asList("ok run", "ok started_running")));
        // a failed sync keeps the stored catalogue and still ends the login screens' wait
        server.stop();
        CommandService.startWork(app, new Intent(app, CommandService.class).putExtra("com.lorvivel.android.EXTRA_COMMAND", 24));
        for (int i = 0; i < 1000 && done[0] == 1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(2, done[0]);
        assertTrue(client.shouldSubscribeToEvent("arrived_home"));
    }
}
