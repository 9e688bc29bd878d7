package com.lorvivel.standalonesdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lorvivel.command.EnvironmentRouter;
import com.lorvivel.resources.authentication.AnonymousAuthenticateCallBack;
import com.lorvivel.resources.authentication.AnonymousAuthenticateData;
import com.lorvivel.sdk.object.AnonymousAuthenticationRequest;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.testing.SignedInApp;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Anonymous login with a push token, after discovering the app's route. */
@RunWith(RobolectricTestRunner.class)
public class AnonymousLoginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();
    private final int[] failure = {0};
    private final String[] lorvivelId = {null};

    @Before
    public void setUp() throws Exception {
        SignedInApp.prepareDevice(app);
        server.start();
        server.registerApp("app-uid", "app-secret", "Host", app.getPackageName(), null, new JSONArray());
        server.setSilentTokensByPush(false);
        EnvironmentRouter.discoverUrl = server.getBaseUrl() + "?uid=";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AnonymousAuthenticateCallBack callback() {
        return new AnonymousAuthenticateCallBack() {
            @Override
            public void onSuccess(AnonymousAuthenticateData data) {
                lorvivelId[0] = data.lorvivelId;
            }

            @Override
            public void onFailure(int errorCode) {
                failure[0] = errorCode;
            }
        };
    }

    @Test
    public void signsInAnonymouslyThroughTheDiscoveredRouteAfterRefusedSignIns() throws Exception {
        // No push token (15), then an app the discover service does not know (28): neither holds the next sign-in back.
        assertFalse(LorvivelApiClient.getClient(app, "app-uid", "app-secret").authenticate(new AnonymousAuthenticationRequest(""), callback()));
        assertEquals(15, failure[0]);
        LorvivelApiClient.getClient(app, "unknown-uid", "app-secret").authenticate(new AnonymousAuthenticationRequest("push-token"), callback());
        assertTrue(SignedInApp.idleUntil(() -> failure[0] == 28));
        failure[0] = 0;

        LorvivelApiClient client = LorvivelApiClient.getClient(app, "app-uid", "app-secret");
        assertTrue(client.authenticate(new AnonymousAuthenticationRequest("push-token"), callback()));
        for (int i = 0; i < 500 && !client.isLoggedIn(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(client.isLoggedIn());
        assertEquals(0, failure[0]);
        assertEquals(server.getUser(lorvivelId[0]).getString("lorvivelId"), lorvivelId[0]);
        assertNotNull(client.getUserAccessToken());
        assertTrue(server.getRequests().contains("GET /?uid=app-uid"));
    }

    @Test
    public void refusesAnExternalIdWithABadCharacter() {
        AnonymousAuthenticationRequest request = new AnonymousAuthenticationRequest("push-token");
        request.setExternalId("bad id!");
        LorvivelApiClient client = LorvivelApiClient.getClient(app, "app-uid", "app-secret");
        assertTrue(!client.authenticate(request, callback()));
        assertEquals(27, failure[0]);
        assertTrue(server.getRequests().isEmpty());
    }
}
