package com.lorvivel.standalonesdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import com.lorvivel.command.UserSession;
import com.lorvivel.resources.authentication.AnonymousAuthenticateCallBack;
import com.lorvivel.resources.authentication.AnonymousAuthenticateData;
import com.lorvivel.sdk.object.AnonymousAuthenticationRequest;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.testing.SignedInApp;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** setExternalId and forgetMe for a user signed in anonymously. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();
    private final String[] lorvivelId = {null};
    private final int[] result = {-1};
    private LorvivelApiClient client;

    @Before
    public void signIn() throws Exception {
        SignedInApp.prepareDevice(app);
        server.start();
        server.registerApp("app-uid", "app-secret", "Host", app.getPackageName(), null, new JSONArray());
        server.setSilentTokensByPush(false);
        SignedInApp.useServer(app, server);
        client = LorvivelApiClient.getClient(app, "app-uid", "app-secret");
        client.authenticate(new AnonymousAuthenticationRequest("push-token"), new AnonymousAuthenticateCallBack() {
            @Override
            public void onSuccess(AnonymousAuthenticateData data) {
                lorvivelId[0] = data.lorvivelId;
            }

            @Override
            public void onFailure(int errorCode) {
            }
        });
        await(() -> lorvivelId[0] != null && client.isLoggedIn());
    }

    @After
    public void tearDown() {
        server.stop();
        // The SDK's singletons outlive a test; the next one starts signed out.
        UserSession.getInstance(app).resetPreferences();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    @Test
    public void setsTheExternalIdAndRefusesABadOne() throws Exception {
        assertFalse(client.setExternalId("bad id!"));
        assertFalse(client.setExternalId("a123456789012345678901234567890123"));
        assertTrue(client.setExternalId("host-user_42"));
        await(() -> "host-user_42".equals(server.getUser(lorvivelId[0]).optString("externalId")));
    }

    @Test
    public void forgetMeRevokesTheAppAndLogsOut() throws Exception {
        client.forgetMe(msg -> {
            result[0] = msg.arg1;
            return true;
        });
        await(() -> result[0] == 1);
        assertTrue(server.getRequests().contains("DELETE /v1/access_tokens"));
        assertFalse(client.isLoggedIn());
        assertNull(client.getUserAccessToken());
    }

    @Test
    public void forgetMeCancelledInItsDialogKeepsTheUser() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        client.forgetMe(activity, true, msg -> {
            result[0] = msg.arg1;
            return true;
        });
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, result[0]);
        assertTrue(client.isLoggedIn());
        assertFalse(server.getRequests().contains("DELETE /v1/access_tokens"));
    }
}
