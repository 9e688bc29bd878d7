package com.lorvivel.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.lorvivel.command.EventSubscribersTable;
import com.lorvivel.command.LorvivelController;
import com.lorvivel.command.UserSession;
import com.lorvivel.resources.authentication.AnonymousAuthenticateCallBack;
import com.lorvivel.resources.authentication.AnonymousAuthenticateData;
import com.lorvivel.sdk.object.AnonymousAuthenticationRequest;
import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.sdk.object.SubscriptionMethod;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.testing.SignedInApp;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Subscribe in each form, unsubscribe, and list the app's subscriptions. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();
    private final List<String> results = new ArrayList<>();
    private LorvivelApiClient client;
    private String userId;

    private final SubscriptionRequestCallbacks callback = new SubscriptionRequestCallbacks() {
        @Override
        public void onSuccess(String eventName, Bundle resultData, String identifier) {
            results.add("ok " + identifier);
        }

        @Override
        public void onFailure(String eventName, Bundle resultData, int errorCode) {
            results.add("failed " + errorCode);
        }
    };

    @Before
    public void signIn() throws Exception {
        SignedInApp.prepareDevice(app);
        server.start();
        JSONArray events = new JSONArray().put(new JSONObject().put("name", "arrived_home").put("displayName", "Home"))
                .put(new JSONObject().put("name", "left_work").put("displayName", "Work"));
        server.registerApp("app-uid", "app-secret", "Host", app.getPackageName(), "Receiver", events);
        server.setSilentTokensByPush(false);
        SignedInApp.useServer(app, server);
        client = LorvivelApiClient.getClient(app, "app-uid", "app-secret");
        client.authenticate(new AnonymousAuthenticationRequest("push-token"), new AnonymousAuthenticateCallBack() {
            @Override
            public void onSuccess(AnonymousAuthenticateData data) {
                userId = data.lorvivelId;
            }

            @Override
            public void onFailure(int errorCode) {
            }
        });
        for (int i = 0; i < 500 && !(userId != null && UserSession.getInstance(app).isEventTableInitialized()); i++) {
            idle();
        }
        assertTrue(userId != null && UserSession.getInstance(app).isEventTableInitialized());
    }

    @After
    public void tearDown() {
        LorvivelController.logout2(app);
        server.stop();
    }

    private void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 500 && results.size() < count; i++) {
            idle();
        }
        assertEquals(count, results.size());
    }

    private JSONObject held(String identifier) throws Exception {
        JSONArray held = server.getSubscriptions(userId, "app-uid");
        for (int i = 0; i < held.length(); i++) {
            if (held.getJSONObject(i).getString("identifier").equals(identifier)) {
                return held.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void subscribesInEachFormAndUnsubscribes() throws Exception {
        client.subscribeToEvent("arrived_home", "home", callback);
        client.subscribeToEvent("left_work", "", "hook-1", callback);
        client.subscribeToEvent("arrived_home", "both", SubscriptionMethod.ALL, "hook-2", callback);
        await(3);
        assertTrue(results.containsAll(Arrays.asList("ok home", "ok left_work", "ok both")));
        assertEquals(3, server.getSubscriptions(userId, "app-uid").length());
        assertEquals("push", held("home").getString("method"));
        assertEquals("hook-1", held("left_work").getString("webhookId"));
        assertEquals("all", held("both").getString("method"));
        assertEquals(1, EventSubscribersTable.getInstance().getSubscriptionIds(app, "left_work", "app-uid").size());

        client.removeSubscription("left_work", null, callback);
        await(4);
        assertEquals("ok left_work", results.get(3));
        assertEquals(2, server.getSubscriptions(userId, "app-uid").length());
        assertEquals(0, EventSubscribersTable.getInstance().getSubscriptionIds(app, "left_work", "app-uid").size());
    }

    @Test
    public void anIdentifierTheServerHoldsCountsAsSubscribed() throws Exception {
        client.subscribeToEvent("arrived_home", "home", callback);
        await(1);
        client.subscribeToEvent("arrived_home", "home", callback);
        await(2);
        assertEquals("ok home", results.get(1));
        assertEquals(1, server.getSubscriptions(userId, "app-uid").length());
    }

    @Test
    public void refusesAWebhookFormWithoutWebhookAndAnUnknownIdentifier() throws Exception {
        client.subscribeToEvent("arrived_home", "hook", SubscriptionMethod.WEBHOOK, null, callback);
        client.removeSubscription("arrived_home", "never-made", callback);
        await(2);
        idle();
        assertTrue(results.containsAll(Arrays.asList("failed 18", "failed 2")));
        assertEquals(2, results.size());
        assertEquals(0, server.getSubscriptions(userId, "app-uid").length());
    }

    @Test
    public void refusesAnEventNotInTheCatalogue() throws Exception {
        client.subscribeToEvent("arrived_gym", "gym", callback);
        await(1);
        assertEquals("failed 11", results.get(0));
        assertEquals(0, server.getSubscriptions(userId, "app-uid").length());
    }

    @Test
    public void removingASubscriptionWhenSignedOutIsReportedAsNotLoggedIn() throws Exception {
        LorvivelController.logout2(app);
        client.removeSubscription("arrived_home", "home", callback);
        await(1);
        assertEquals("failed 7", results.get(0));
    }

    @Test
    public void listsTheAppsSubscriptions() throws Exception {
        client.subscribeToEvent("arrived_home", "home", callback);
        client.subscribeToEvent("left_work", "work", callback);
        await(2);
        final List<AppSubscription> listed = new ArrayList<>();
        client.getSubscriptions(new GetSubscriptionsCallbacks() {
            @Override
            public void onSuccess(List<AppSubscription> subscriptions) {
                listed.addAll(subscriptions);
                results.add("listed");
            }

            @Override
            public void onFailure(Bundle resultData, int errorCode) {
                results.add("failed " + errorCode);
            }
        });
        await(3);
        assertEquals(2, listed.size());
        for (AppSubscription listedOne : listed) {
            assertEquals(held(listedOne.identifier).getString("eventName"), listedOne.eventName);
            assertEquals("app-uid", listedOne.appId);
        }
    }
}
