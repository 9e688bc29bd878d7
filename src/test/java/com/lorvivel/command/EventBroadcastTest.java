package com.lorvivel.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lorvivel.android.service.CommandService;
import com.lorvivel.resources.authentication.AnonymousAuthenticateCallBack;
import com.lorvivel.resources.authentication.AnonymousAuthenticateData;
import com.lorvivel.sdk.object.AnonymousAuthenticationRequest;
import com.lorvivel.core.environment.LorvivelEnvironmentType;
import com.lorvivel.server.AndroidKeyStoreStandIn;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 26: an event detected on the device is broadcast to the authorized apps it names, and to a pioneer. */
@RunWith(RobolectricTestRunner.class)
public class EventBroadcastTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        try {
            WorkManager.initialize(app, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyStartedByAnEarlierTest) {
        }
        server.start();
        server.registerApp("app-uid", "app-secret", "Host", app.getPackageName(), "com.lorvivel.android.receiver.LorvivelReceiver",
                new JSONArray().put(new JSONObject().put("name", "arrived_home").put("reason", "to greet you")));
        server.setSilentTokensByPush(false);
        UserSession.getInstance(app).setEnvironment(new EnvironmentRoute(server.getBaseUrl(),
                server.getBaseUrl(), LorvivelEnvironmentType.PRODUCTION, false));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        LorvivelApiClient client = LorvivelApiClient.getClient(app, "app-uid", "app-secret");
        client.authenticate(new AnonymousAuthenticationRequest("push-token"), new AnonymousAuthenticateCallBack() {
            @Override
            public void onSuccess(AnonymousAuthenticateData data) {
            }

            @Override
            public void onFailure(int errorCode) {
            }
        });
        assertTrue(idleUntil(() -> client.isLoggedIn()));
        // The event catalogue (24) and the authorized apps (51), as sendCommands syncs them after login.
        for (int command : new int[]{24, 51}) {
            CommandService.startWork(app, new Intent(app, CommandService.class).putExtra("com.lorvivel.android.EXTRA_COMMAND", command));
        }
        assertTrue(idleUntil(() -> AuthorizedAppsTableHandler.queryByAppId(app, "app-uid") != null
                && EventDefinitionTableHandler.getInstance().getDefinitionByName(app, "arrived_home") != null));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private boolean idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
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

        List<Intent> events = sent("com.lorvivel.android.ACTION_LORVIVEL_EVENT");
        assertEquals(1, events.size());
        assertEquals(app.getPackageName(), events.get(0).getPackage());
        assertEquals("arrived_home", events.get(0).getStringExtra("com.lorvivel.android.EXTRA_EVENT_NAME"));
        assertEquals("home", new JSONObject(events.get(0).getStringExtra("metadata")).getString("place"));
        Intent pioneer = sent("com.lorvivel.android.ACTION_PIONEER_RECEIVED").get(0);
        assertTrue(pioneer.getBooleanExtra("com.lorvivel.android.EXTRA_PIONEER_EVENT_DETECTED_LOCALLY", false));
    }
}
