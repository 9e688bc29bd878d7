package com.lorvivel.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lorvivel.android.object.Subscription;
import com.lorvivel.android.service.CommandService;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.core.SubscriptionTable;
import com.lorvivel.resources.authentication.AnonymousAuthenticateCallBack;
import com.lorvivel.resources.authentication.AnonymousAuthenticateData;
import com.lorvivel.sdk.object.AnonymousAuthenticationRequest;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.testing.SignedInApp;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Command 51 (authorised apps and their subscriptions) and command 40 (the subscriptions table). */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsSyncTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();
    private final String[] userId = {null};

    @Before
    public void signIn() throws Exception {
        SignedInApp.prepareDevice(app);
        server.start();
        server.registerApp("app-uid", "app-secret", "Host", app.getPackageName(), "com.host.EventReceiver",
                new JSONArray().put(new JSONObject().put("name", "arrived_home")));
        server.setSilentTokensByPush(false);
        SignedInApp.useServer(app, server);
        LorvivelApiClient.getClient(app, "app-uid", "app-secret").authenticate(
                new AnonymousAuthenticationRequest("push-token"), new AnonymousAuthenticateCallBack() {
                    @Override
                    public void onSuccess(AnonymousAuthenticateData data) {
                        userId[0] = data.lorvivelId;
                    }

                    @Override
                    public void onFailure(int errorCode) {
                    }
                });
        await(() -> userId[0] != null && updates() == 1);
    }

    @After
    public void tearDown() {
        LorvivelController.logout2(app);
        server.stop();
    }

    private long updates() {
        return SignedInApp.broadcasts(app, "com.lorvivel.android.ACTION_AUTRIZED_APP_UPDATE").size();
    }

    private void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    @Test
    public void command51StoresTheAuthorisedAppAndMirrorsItsSubscriptions() throws Exception {
        server.addSubscription(userId[0], "app-uid", "arrived_home", "from-backend");
        Intent intent = new Intent(app, CommandService.class).putExtra("com.lorvivel.android.EXTRA_COMMAND", 51);
        Robolectric.buildService(CommandService.class, intent).create().startCommand(0, 1);
        await(() -> updates() == 2);

        assertEquals("com.host.EventReceiver", AuthorizedAppsTableHandler.queryByAppId(app, "app-uid").mBroadcastReceiverName);
        assertEquals(1, EventSubscribersTable.getInstance().getSubscriptionIds(app, "arrived_home", "app-uid").size());
    }

    @Test
    public void command40FillsTheSubscriptionsTableFromBothDirections() throws Exception {
        String lorvivelId = server.addSubscription(userId[0], "app-uid", "arrived_home", "home");
        // The user follows another user's event: the incoming pass brings it.
        String incoming = server.addSubscription("friend-1", userId[0], "arrived_home", "friend-home");
        // The command 40 that the sign-in's session restart started.
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started.getIntExtra("com.lorvivel.android.EXTRA_COMMAND", 0) != 40);
        Robolectric.buildService(LorvivelService.class, started).create().startCommand(0, 1);
        await(() -> SubscriptionTable.getInstance().findById(app, lorvivelId) != null
                && SubscriptionTable.getInstance().findById(app, incoming) != null);

        Subscription stored = SubscriptionTable.getInstance().findById(app, lorvivelId);
        assertEquals("app-uid", stored.subscriberId);
        assertEquals(userId[0], stored.ownerId);
        assertEquals("event-arrived_home", stored.resourceId);
        Subscription followed = SubscriptionTable.getInstance().findById(app, incoming);
        assertEquals("friend-1", followed.ownerId);
        assertEquals(userId[0], followed.subscriberId);
        assertEquals("user", followed.subscriberType);
    }
}
