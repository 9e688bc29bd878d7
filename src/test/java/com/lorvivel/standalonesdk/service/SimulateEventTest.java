package com.lorvivel.standalonesdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.android.service.commands.Command;
import com.lorvivel.android.service.commands.PostEventCommand;
import com.lorvivel.command.LorvivelController;
import com.lorvivel.command.EventDefinitionTableHandler;
import com.lorvivel.core.EventDefinitionStore;
import com.lorvivel.core.PendingCommandTable;
import com.lorvivel.command.EnvironmentRouter;
import com.lorvivel.dashboard.activity.EventSimulationActivity;
import com.lorvivel.resources.authentication.AnonymousAuthenticateCallBack;
import com.lorvivel.resources.authentication.AnonymousAuthenticateData;
import com.lorvivel.sdk.object.AnonymousAuthenticationRequest;
import com.lorvivel.sdk.service.SimulateEventCallBack;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.testing.SignedInApp;
import com.lorvivel.standalonesdk.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Simulated and detected events posted to the server, and feedback on them. */
@RunWith(RobolectricTestRunner.class)
public class SimulateEventTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();
    private final String[] result = {null};
    private LorvivelApiClient client;

    @Before
    public void setUp() throws Exception {
        SignedInApp.prepareDevice(app);
        server.start();
        server.registerApp("app-uid", "app-secret", "Host", app.getPackageName(), null,
                new JSONArray().put(new JSONObject().put("name", "arrivedHome").put("displayName", "Arrived home")));
        server.setSilentTokensByPush(false);
        EnvironmentRouter.discoverUrl = server.getBaseUrl() + "?uid=";
        LorvivelController.logout2(app);
        SignedInApp.useServer(app, server);
        client = LorvivelApiClient.getClient(app, "app-uid", "app-secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void signIn() throws Exception {
        client.authenticate(new AnonymousAuthenticationRequest("push-token"), new AnonymousAuthenticateCallBack() {
            @Override
            public void onSuccess(AnonymousAuthenticateData data) {
            }

            @Override
            public void onFailure(int errorCode) {
            }
        });
        waitFor(() -> client.isLoggedIn());
    }

    private void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(server.getRequests().toString(), done.call());
    }

    private SimulateEventCallBack callback() {
        return new SimulateEventCallBack() {
            @Override
            public void onSuccess(String eventName) {
                result[0] = "ok " + eventName;
            }

            @Override
            public void onFailure(String eventName, String message) {
                result[0] = eventName + ": " + message;
            }
        };
    }

    /** Runs the LorvivelService command the code started, as Android would. */
    private LorvivelService runStartedCommand(int command) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (command == intent.getIntExtra("com.lorvivel.android.EXTRA_COMMAND", -1)
                    && LorvivelService.class.getName().equals(intent.getComponent().getClassName())) {
                return Robolectric.buildService(LorvivelService.class, intent).create().startCommand(0, 1).get();
            }
        }
        throw new AssertionError("command " + command + " was not started");
    }

    @Test
    public void simulatesANamedEventThenSendsFeedbackOnIt() throws Exception {
        signIn();
        client.simulateAnEvent("arrivedHome", callback());
        waitFor(() -> result[0] != null);
        assertEquals("ok arrivedHome", result[0]);
        JSONObject event = server.getEvents().getJSONObject(0);
        assertEquals("arrivedHome", event.getString("name"));
        assertTrue(event.getBoolean("test"));

        client.sendFeedbackOnEvent(event.getString("id"), false);
        waitFor(() -> server.getEvents().getJSONObject(0).getJSONArray("feedbacks").length() == 1);
        assertEquals("rejected", server.getEvents().getJSONObject(0).getJSONArray("feedbacks").getJSONObject(0).getString("feedback"));
        // The static form (from a notification) sends the timestamp alone.
        LorvivelApiClient.sendFeedbackOnEvent(app, event.getString("id"));
        waitFor(() -> server.getEvents().getJSONObject(0).getJSONArray("feedbacks").length() == 2);
        assertTrue(server.getEvents().getJSONObject(0).getJSONArray("feedbacks").getJSONObject(1).isNull("feedback"));
    }

    @Test
    public void refusesASimulationWithoutASessionAndAnUnknownEvent() throws Exception {
        client.simulateAnEvent("arrivedHome", callback());
        assertEquals("arrivedHome: User must be logged in before trying to simulate an event", result[0]);
        assertTrue(server.getRequests().isEmpty());

        signIn();
        result[0] = null;
        client.simulateAnEvent("flewToTheMoon", callback());
        waitFor(() -> result[0] != null);
        assertEquals("flewToTheMoon: is not a known event: flewToTheMoon", result[0]);
        assertEquals(0, server.getEvents().length());
    }

    @Test
    public void simulationScreenPostsTheTappedEvent() throws Exception {
        signIn();
        // The catalogue that the login's own sync stores; the screen lists it once that sync is done.
        waitFor(() -> !SignedInApp.broadcasts(app, "com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE").isEmpty());
        assertEquals(1, EventDefinitionTableHandler.getAllDefinitions(app).size());
        // The screen reads the 002 store's own connection, which sees the catalogue once no sync is rewriting it.
        waitFor(() -> EventDefinitionStore.getInstance().getAllDefinitions(app).size() == 1);
        assertTrue(client.simulateAnEvent());
        Intent screen = shadowOf(app).getNextStartedActivity();
        EventSimulationActivity activity = Robolectric.buildActivity(EventSimulationActivity.class, screen).setup().get();
        ListView list = activity.findViewById(R.id.events_list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());
        shadowOf(list).performItemClick(0);

        runStartedCommand(26);
        waitFor(() -> server.getEvents().length() == 1);
        assertEquals("arrivedHome", server.getEvents().getJSONObject(0).getString("name"));
        assertTrue(server.getEvents().getJSONObject(0).getBoolean("test"));
    }

    @Test
    public void postEventCommandPostsADetectedEvent() throws Exception {
        signIn();
        PostEventCommand.sendEvent(app, 1700000000L, 1700000060L, "arrivedHome", new JSONObject().put("place", "home"), false);

        runStartedCommand(26);
        waitFor(() -> server.getEvents().length() == 1);
        JSONObject event = server.getEvents().getJSONObject(0);
        assertEquals(1700000000L, event.getLong("timestamp"));
        assertEquals(1700000060L, event.getLong("detectionTimestamp"));
        assertEquals("home", event.getJSONObject("metadata").getString("place"));
        assertEquals(false, event.getBoolean("test"));
    }

    @Test
    public void keepsAnEventTheServerRefusesForALaterRetry() throws Exception {
        signIn();
        PostEventCommand.sendEvent(app, 1700000000L, 1700000060L, "flewToTheMoon", null, false);

        LorvivelService service = runStartedCommand(26);
        String[] kept = {null};
        waitFor(() -> {
            for (Command pending : PendingCommandTable.getInstance().getPendingCommands(service)) {
                kept[0] = pending.getCommand() == 26 ? pending.toJson().getString("name") : kept[0];
            }
            return kept[0] != null;
        });
        assertEquals("flewToTheMoon", kept[0]);
        assertEquals(0, server.getEvents().length());
    }
}
