package com.lorvivel.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lorvivel.sdk.config.LorvivelConsts;
import com.lorvivel.server.LorvivelServer;

import org.json.JSONArray;
import com.lorvivel.testing.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Subscription requests from other apps relayed through LorvivelReceiver (command 50). */
@RunWith(RobolectricTestRunner.class)
public class EventRelayTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();
    private String userId;
    private String token;

    @Before
    public void setUp() throws Exception {
        SignedInApp signedIn = SignedInApp.start(app, server, LorvivelReceiver.class.getName());
        userId = signedIn.userId;
        token = signedIn.token;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent relay(String action, String eventName) throws Exception {
        new LorvivelReceiver().onReceive(app, new Intent(action)
                .putExtra("com.lorvivel.android.EXTRA_TOKEN", token).putExtra("com.lorvivel.android.EXTRA_EVENT_NAME", eventName));
        Intent[] answer = {null};
        assertTrue(SignedInApp.idleUntil(() -> (answer[0] = response()) != null));
        return answer[0];
    }

    private Intent response() {
        for (Intent sent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            if ("com.lorvivel.android.ACTION_EVENT_REGISTRATION_RESPONSE".equals(sent.getAction())) {
                shadowOf(app).clearBroadcastIntents();
                return sent;
            }
        }
        return null;
    }

    @Test
    public void relaysARegistrationAndItsRemovalToTheServerAndAnswersTheApp() throws Exception {
        // An event the app holds no permission for is refused (8) without asking the server.
        Intent answer = relay("com.lorvivel.android.ACTION_REGISTER_EVENT", "left_home");
        assertEquals(false, answer.getBooleanExtra("com.lorvivel.android.EXTRA_SUCCESS", true));
        assertEquals(8, answer.getIntExtra(LorvivelConsts.EXTRA_ERROR_CODE, 0));
        assertEquals(0, server.getSubscriptions(userId, "app-uid").length());

        answer = relay("com.lorvivel.android.ACTION_REGISTER_EVENT", "arrived_home");
        assertTrue(answer.getBooleanExtra("com.lorvivel.android.EXTRA_SUCCESS", false));
        assertEquals(LorvivelReceiver.class.getName(), answer.getComponent().getClassName());
        JSONArray held = server.getSubscriptions(userId, "app-uid");
        assertEquals(1, held.length());
        assertEquals("push", held.getJSONObject(0).getString("method"));
        assertTrue(held.getJSONObject(0).getString("identifier").startsWith("arrived_home_"));

        // The removal finds the identifier in the local table that the registration filled.
        answer = relay("com.lorvivel.android.ACTION_UNREGISTER_EVENT", "arrived_home");
        assertTrue(answer.getBooleanExtra("com.lorvivel.android.EXTRA_SUCCESS", false));
        assertEquals(0, server.getSubscriptions(userId, "app-uid").length());
        assertTrue(server.getRequests().contains("DELETE /v1/subscriptions/" + held.getJSONObject(0).getString("identifier")));
    }
}
