package com.lorvivel.core.credential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PersistableBundle;

import com.lorvivel.android.receiver.LorvivelReceiver;
import com.lorvivel.command.EnvironmentRoute;
import com.lorvivel.command.SettingsStore;
import com.lorvivel.command.UserSession;
import com.lorvivel.core.credential.executors.is.RefreshTokenIS;
import com.lorvivel.core.credential.executors.js.UpgradeTokenJS;
import com.lorvivel.core.environment.LorvivelEnvironmentType;
import com.lorvivel.server.AndroidKeyStoreStandIn;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.testing.SignedInApp;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tokens handed over by the companion app, and the credential token refreshed or upgraded. */
@RunWith(RobolectricTestRunner.class)
public class CredentialTokensTest {

    private static final String TOKEN_ACTION = "com.lorvivel.core.credential.service.TokenService.TOKEN_ACTION";
    private static final String RESULT = "com.lorvivel.core.credential.service.TokenService.RESULT";
    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();
    private UserSession session;
    private SettingsStore settings;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        server.start();
        session = UserSession.getInstance(app);
        settings = SettingsStore.getInstance(app);
        session.setEnvironment(new EnvironmentRoute(server.getBaseUrl(), server.getBaseUrl(),
                LorvivelEnvironmentType.PRODUCTION, false));
    }

    @After
    public void tearDown() {
        server.stop();
        session.resetPreferences();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    private Intent refresh(String refreshToken) throws Exception {
        settings.setRefreshToken(refreshToken);
        shadowOf(app).clearBroadcastIntents();
        Robolectric.buildService(RefreshTokenIS.class).create().startCommand(0, 1);
        await(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
        Intent result = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(TOKEN_ACTION, result.getAction());
        return result;
    }

    @Test
    public void storesTheTokensTheCompanionAppHandsOverForThisAppOnly() {
        Intent handOver = new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE_BY_LORVIVEL_APP")
                .putExtra("com.lorvivel.android.AUTHORIZED_APP", "other.app")
                .putExtra("com.lorvivel.android.EXTRA_TOKEN", "user-token")
                .putExtra("com.lorvivel.android.EXTRA_SDK_TOKEN", "sdk-token")
                .putExtra("com.lorvivel.android.EXTRA_APP_ID", "app-uid");
        new LorvivelReceiver().onReceive(app, handOver);
        assertNull(session.getAccessToken());

        new LorvivelReceiver().onReceive(app, handOver.putExtra("com.lorvivel.android.AUTHORIZED_APP", app.getPackageName()));
        assertEquals("sdk-token", session.getAccessToken());
        assertEquals("user-token", session.getStoredValue("app-uid"));
    }

    @Test
    public void refreshesTheTokenAndRefusesAnUnknownRefreshToken() throws Exception {
        assertFalse(refresh("unknown").getBooleanExtra(RESULT, true));
        assertNull(session.getAccessToken());

        String refreshToken = server.issueRefreshToken("+15550100");
        assertTrue(refresh(refreshToken).getBooleanExtra(RESULT, false));
        assertNotNull(session.getAccessToken());
        assertNotEquals(refreshToken, settings.getRefreshToken());
        assertTrue(server.getRequests().contains("POST /api/v1/oauth/token"));
    }

    @Test
    public void theUpgradeJobSavesTheUpgradedTokenAndEndsThePendingUpgrade() throws Exception {
        settings.setRefreshToken(server.issueRefreshToken("+15550101"));
        settings.getEditor().putBoolean("PENDING_TOKEN_UPGRADE", true).commit();
        UpgradeTokenJS job = Robolectric.buildService(UpgradeTokenJS.class).create().get();
        assertTrue(job.onStartJob(SignedInApp.jobParameters(1, new PersistableBundle())));
        await(() -> shadowOf(job).getIsJobFinished());
        assertNotNull(session.getAccessToken());
        assertFalse(settings.getPreferences().contains("PENDING_TOKEN_UPGRADE"));
    }


}
