package com.lorvivel.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.lorvivel.resources.authentication.AnonymousAuthenticateCallBack;
import com.lorvivel.resources.authentication.AnonymousAuthenticateData;
import com.lorvivel.sdk.callbacks.GetPermissionsRequestCallbacks;
import com.lorvivel.sdk.object.AnonymousAuthenticationRequest;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.testing.SignedInApp;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** getAppPermissions and getPermissionStatus. */
@RunWith(RobolectricTestRunner.class)
public class AppPermissionsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();
    private final List<String> names = new ArrayList<>();
    private final int[] failure = {0};

    @Before
    public void setUp() throws Exception {
        SignedInApp.prepareDevice(app);
        server.start();
        server.registerApp("app-uid", "app-secret", "Host", app.getPackageName(), null, new JSONArray()
                .put(permission("arrived_home")).put(permission("started_running")));
        server.registerApp("bare-uid", "bare-secret", "Bare", app.getPackageName(), null, new JSONArray());
        server.setSilentTokensByPush(false);
        LorvivelEndpoints.clearCache();
        SignedInApp.useServer(app, server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static JSONObject permission(String name) throws Exception {
        return new JSONObject().put("name", name).put("displayName", "Display " + name).put("reason", "to know");
    }

    private void await(boolean[] answered) throws Exception {
        for (int i = 0; i < 1000 && !answered[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(answered[0]);
    }

    private void getAppPermissions(String appUid) throws Exception {
        final boolean[] answered = {false};
        LorvivelApiClient.getClient(app, appUid, "secret").getAppPermissions(new GetPermissionsRequestCallbacks.Stub() {
            @Override
            public void onSuccess(List<Permission> permissions) {
                for (Permission permission : permissions) {
                    names.add(permission.getName() + "/" + permission.getDisplayName());
                }
                answered[0] = true;
            }

            @Override
            public void onFailure(Bundle bundle, int code) {
                failure[0] = code;
                answered[0] = true;
            }
        });
        await(answered);
    }

    @Test
    public void listsThePermissionsTheAppRegistered() throws Exception {
        getAppPermissions("app-uid");
        assertEquals(0, failure[0]);
        assertEquals("[arrived_home/Display arrived_home, started_running/Display started_running]", names.toString());
        assertTrue(server.getRequests().contains("GET /api/applications/app-uid/public"));
    }

    @Test
    public void refusesAnAppWithoutPermissionsAndAnUnknownApp() throws Exception {
        getAppPermissions("bare-uid");
        assertEquals(8, failure[0]);
        getAppPermissions("unknown-uid");
        assertEquals(2, failure[0]);
        assertTrue(names.isEmpty());
    }

    @Test
    public void marksActiveThePermissionsWhoseEventsAreKnown() throws Exception {
        final boolean[] answered = {false};
        LorvivelApiClient client = LorvivelApiClient.getClient(app, "app-uid", "app-secret");
        client.authenticate(new AnonymousAuthenticationRequest("push-token"), new AnonymousAuthenticateCallBack() {
            @Override
            public void onSuccess(AnonymousAuthenticateData data) {
            }

            @Override
            public void onFailure(int errorCode) {
            }
        });
        for (int i = 0; i < 1000 && !UserSession.getInstance(app).isEventTableInitialized(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        ArrayList<Permission> mine = new ArrayList<>();
        mine.add(Permission.fromJson(permission("arrived_home")));
        mine.add(Permission.fromJson(permission("not_in_the_catalogue")));
        ArrayList<Permission> marked = client.getPermissionStatus(mine);
        assertTrue(marked.get(0).mIsActive);
        assertFalse(marked.get(1).mIsActive);
    }
}
