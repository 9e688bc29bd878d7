package com.lorvivel.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lorvivel.command.EnvironmentRoute;
import com.lorvivel.command.UserSession;
import com.lorvivel.core.environment.LorvivelEnvironmentType;
import com.lorvivel.server.AndroidKeyStoreStandIn;
import com.lorvivel.server.LorvivelServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Command 2 creates the account for a phone, and once signed in updates the profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountCommandTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();

    @After
    public void tearDown() {
        server.stop();
    }

    /** Hands the command to CommandService as BaseLoginFragment does; returns its broadcast. */
    private Intent run(int command, String... extras) throws Exception {
        Intent intent = new Intent(app, CommandService.class).putExtra("com.lorvivel.android.EXTRA_COMMAND", command);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra("com.lorvivel.android.EXTRA_" + extras[i], extras[i + 1]);
        }
        int sent = shadowOf(app).getBroadcastIntents().size();
        Robolectric.buildService(CommandService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 500 && shadowOf(app).getBroadcastIntents().size() == sent; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(shadowOf(app).getBroadcastIntents().size() > sent);
        return shadowOf(app).getBroadcastIntents().get(sent);
    }

    @Test
    public void createsTheAccountThenUpdatesTheProfile() throws Exception {
        AndroidKeyStoreStandIn.install();
        server.start();
        UserSession session = UserSession.getInstance(app);
        session.setEnvironment(new EnvironmentRoute(server.getBaseUrl(), server.getBaseUrl(),
                LorvivelEnvironmentType.PRODUCTION, false));

        // No session yet: the server creates the account and sends a code to confirm the phone.
        Intent confirm = run(2, "PHONE_NUMBER", "+15550100");
        assertEquals("com.lorvivel.android.ACTION_AUTHENTICATION_CONFIRMATION", confirm.getAction());
        String token = confirm.getStringExtra("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN");
        Intent complete = run(5, "PHONE_CONFIRMATION_TOKEN", token, "REQUEST_CODE", server.getSmsCode("+15550100"));
        assertEquals("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE", complete.getAction());
        String lorvivelId = session.getLorvivelId();
        assertNotNull(session.getAccessToken());

        // Signed in: the same command updates the user's phone and registers this device.
        assertEquals("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE", run(2, "PHONE_NUMBER", "+15550199").getAction());
        JSONObject user = server.getUser("+15550199");
        assertEquals(lorvivelId, user.getString("lorvivelId"));
        assertEquals(1, user.getJSONObject("devices").length());
    }
}
