package com.lorvivel.standalonesdk.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.lorvivel.command.AuthenticateManager;
import com.lorvivel.command.LorvivelController;
import com.lorvivel.resources.authentication.AnonymousAuthenticateCallBack;
import com.lorvivel.resources.authentication.AnonymousAuthenticateData;
import com.lorvivel.resources.authentication.AuthenticationState;
import com.lorvivel.sdk.object.AnonymousAuthenticationRequest;
import com.lorvivel.server.AndroidKeyStoreStandIn;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;
import com.lorvivel.testing.SignedInApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pushes handed to the factory as a host's messaging service hands them. */
@RunWith(RobolectricTestRunner.class)
public class LorvivelPushCommandFactoryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();
    private final LorvivelPushCommandFactory factory = LorvivelPushCommandFactory.getInstance();

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
    }

    @After
    public void tearDown() {
        LorvivelController.logout2(app);
        server.stop();
    }

    private static Map<String, String> push(String type, String data) {
        Map<String, String> push = new HashMap<>();
        push.put("pushType", type);
        push.put("pushData", data);
        return push;
    }

    @Test
    public void anEventPushReachesTheCallback() throws Exception {
        List<LorvivelEvent> events = new ArrayList<>();
        assertTrue(factory.isLorvivelPush(app, push("lorvivel_event",
                "{\"identifier\":\"home\",\"event\":{\"name\":\"arrived_home\",\"lorvivelId\":\"L9\"}}"), events::add));
        assertEquals("arrived_home", events.get(0).getEventName());
        assertEquals("L9", events.get(0).getLorvivelId());
    }

    @Test
    public void theTokenPushCompletesAnonymousLogin() throws Exception {
        WorkManager.initialize(app, new Configuration.Builder().build());
        server.start();
        server.registerApp("app-uid", "app-secret", "Host", app.getPackageName(), null, new JSONArray());
        SignedInApp.useServer(app, server);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        LorvivelApiClient client = LorvivelApiClient.getClient(app, "app-uid", "app-secret");
        AuthenticateManager manager = AuthenticateManager.getInstance();
        client.authenticate(new AnonymousAuthenticationRequest("push-token"), new AnonymousAuthenticateCallBack() {
            @Override
            public void onSuccess(AnonymousAuthenticateData data) {
            }

            @Override
            public void onFailure(int errorCode) {
            }
        });
        assertTrue(SignedInApp.idleUntil(() -> manager.authState == AuthenticationState.AccessTokenRequested
                && server.getTokenPush(manager.pushCode) != null));
        assertTrue(factory.isLorvivelPush(app, push("lorvivel_tk", "{\"content\":\"tk_=42bzpGI09mb_tk\"}"), null));
        assertFalse(client.isLoggedIn());
        assertTrue(factory.isLorvivelPush(app, server.getTokenPush(manager.pushCode), null));
        assertTrue(client.isLoggedIn());
    }

    @Test
    public void theSilentPushSyncsAndCollects() throws Exception {
        SignedInApp.signIn(app, server);
        int before = server.getRequests().size();
        assertTrue(factory.isLorvivelPush(app, push("lorvivel_data_collection", "{}"), null));
        assertTrue(SignedInApp.idleUntil(() -> server.getRequests().subList(before, server.getRequests().size())
                .contains("GET /api/users/preferences")));
    }

    @Test
    public void aPushThatIsNotOursIsLeftToTheHost() throws Exception {
        List<LorvivelEvent> events = new ArrayList<>();
        assertFalse(factory.isLorvivelPush(app, push("chat_message", "{\"text\":\"hi\"}"), events::add));
        assertFalse(factory.isLorvivelPush(app, new HashMap<String, String>(), events::add));
        assertFalse(factory.isLorvivelEvent(push("lorvivel_tk", "{}")));
        assertTrue(events.isEmpty());
    }
}
