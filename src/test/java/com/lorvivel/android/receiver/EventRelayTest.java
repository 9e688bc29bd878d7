package com.lorvivel.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lorvivel.android.service.CommandService;
import com.lorvivel.command.AuthorizedAppsTableHandler;
import com.lorvivel.command.EnvironmentRoute;
import com.lorvivel.command.EventDefinitionTableHandler;
import com.lorvivel.sdk.config.LorvivelConsts;
import com.lorvivel.command.UserSession;
import com.lorvivel.resources.authentication.AnonymousAuthenticateCallBack;
import com.lorvivel.resources.authentication.AnonymousAuthenticateData;
import com.lorvivel.sdk.object.AnonymousAuthenticationRequest;
import com.lorvivel.core.environment.LorvivelEnvironmentType;
import com.lorvivel.server.AndroidKeyStoreStandIn;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 25: subscription requests from other apps relayed through LorvivelReceiver (command 50). */
@RunWith(RobolectricTestRunner.class)
public class EventRelayTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();
    private String userId;
    private String token;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        try {
            WorkManager.initialize(app, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyStartedByAnEarlierTest) {
        }
        server.start();
        server.registerApp("app-uid", "app-secret", "Host", app.getPackageName(), LorvivelReceiver.class.getName(),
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
                userId = data.lorvivelId;
            }

            @Override
            public void onFailure(int errorCode) {
            }
        });
        assertTrue(idleUntil(() -> client.isLoggedIn()));
        token = client.getUserAccessToken();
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

    private Intent relay(String action, String eventName) throws Exception {
        new LorvivelReceiver().onReceive(app, new Intent(action)
                .putExtra("com.lorvivel.android.EXTRA_TOKEN", token).putExtra("com.lorvivel.android.EXTRA_EVENT_NAME", eventName));
        Intent[] answer = {null};
        assertTrue(idleUntil(() -> (answer[0] = response()) != null));
        return answer[0];
    }

    private Intent response() {
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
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
    }
}
