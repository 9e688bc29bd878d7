package com.lorvivel.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.lorvivel.server.LorvivelServer;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;
import com.lorvivel.testing.SignedInApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host's push token goes from the client through GcmRegistrar, LorvivelReceiver and command 26. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theFirebaseTokenReachesTheServer() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        SignedInApp signedIn = SignedInApp.start(app, server, "com.host.Receiver");
        LorvivelApiClient.getClient(app, "app-uid", "app-secret").registerFirebaseToken("fcm-token");
        assertTrue(SignedInApp.idleUntil(() -> server.getUser(signedIn.userId).has("pushRegistrations")));
        assertEquals("fcm-token", server.getUser(signedIn.userId).getJSONObject("pushRegistrations")
                .getJSONObject("device-1").getString("registration_code"));
    }
}
