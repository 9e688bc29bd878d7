package com.lorvivel.standalonesdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lorvivel.android.receiver.LorvivelReceiver;
import com.lorvivel.command.LorvivelController;
import com.lorvivel.command.UserSession;
import com.lorvivel.standalonesdk.util.Builder;
import com.lorvivel.standalonesdk.util.SDKUtils;

import com.lorvivel.server.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The client, its session and its teardown. */
@RunWith(RobolectricTestRunner.class)
public class LorvivelApiClientTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void keyStore() {
        AndroidKeyStoreStandIn.install();
    }

    @Test
    public void clientIsSharedAndReportsTheSession() {
        LorvivelApiClient client = LorvivelApiClient.getClient(app, "app-uid", "app-secret");
        assertSame(client, new Builder(app).build());
        assertEquals("5.3.1.4(MDX)", client.getSdkVersion());
        assertEquals("com.lorvivel.weave", SDKUtils.getLorvivelPackage());
        assertEquals("No network", SDKUtils.errorCodeToString(3));

        assertFalse(client.isLoggedIn());
        assertFalse(SDKUtils.isConnected(app, client));
        assertNull(client.getUserAccessToken());

        UserSession session = UserSession.getInstance(app);
        session.setAccessToken("sdk-token");
        session.setUserAccessToken("user-token");
        LorvivelApiClient.getClient(app, "app-uid", "app-secret");
        assertTrue(client.isLoggedIn());
        assertTrue(SDKUtils.isLorvivelInstalledAndLoggedIn(app, client));
        assertEquals("user-token", client.getUserAccessToken());
    }

    @Test
    public void logoutClearsTheSessionAndTurnsTheReceiversOff() {
        PackageManager pm = app.getPackageManager();
        ComponentName receiver = new ComponentName(app, LorvivelReceiver.class);
        UserSession.getInstance(app).setAccessToken("sdk-token");
        LorvivelController.setReceiversEnabled(app, true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));

        LorvivelController.logout2(app);

        assertNull(UserSession.getInstance(app).getAccessToken());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
        Intent loggedOut = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.lorvivel.android.ACTION_USER_LOGGED_OUT", loggedOut.getAction());
        assertEquals(app.getPackageName(), loggedOut.getStringExtra("com.lorvivel.android.AUTHORIZED_APP"));
    }
}
