package com.lorvivel.dashboard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.lorvivel.resources.authentication.AuthenticateData;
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

/** The default light dialog login (authenticate(callback)): phone, then the code sent by SMS. */
@RunWith(RobolectricTestRunner.class)
public class LightLoginTest {

    private static final String PHONE = "+15550100";
    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();
    private final AuthenticateData[] success = {null};
    private final int[] failure = {0};

    @Before
    public void setUp() throws Exception {
        SignedInApp.prepareDevice(app);
        server.start();
        server.registerApp("app-uid", "app-secret", "Host", app.getPackageName(), null, new JSONArray()
                .put(new JSONObject().put("name", "arrived_home").put("reason", "to greet you")));
        SignedInApp.useServer(app, server);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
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

    @Test
    public void linksThePhoneWithTheCodeFromTheSmsAfterRefusingAWrongOne() throws Exception {
        LorvivelApiClient client = LorvivelApiClient.getClient(app, "app-uid", "app-secret");
        assertTrue(client.authenticate(SignedInApp.keeping(success, failure)));
        final AppAuthenticationLightActivity activity = Robolectric.buildActivity(AppAuthenticationLightActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        final EditText input = activity.phoneNumberInput;
        assertTrue(idleUntil(() -> input.isEnabled()));
        input.setText(PHONE);
        activity.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> activity.sessionId != null && input.isEnabled()));

        String code = server.getSmsCode(PHONE);
        input.setText(code.equals("0000") ? "1111" : "0000");
        activity.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextInputLayout layout = activity.phoneNumberLayout;
        assertTrue(idleUntil(() -> layout.getError() != null && input.isEnabled()));
        // The server's refusal is shown under the field; no token is stored.
        assertEquals("code is invalid", layout.getError().toString());
        assertNull(client.getUserAccessToken());

        input.setText(code);
        activity.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> success[0] != null || failure[0] != 0));
        assertEquals(0, failure[0]);
        assertEquals(server.getUser(PHONE).getString("lorvivelId"), success[0].getLorvivelUserId());
        assertEquals(client.getUserAccessToken(), success[0].getAccessToken());
        assertTrue(client.isLoggedIn());
        assertTrue(activity.isFinishing());
    }
}
