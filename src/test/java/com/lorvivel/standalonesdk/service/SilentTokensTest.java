package com.lorvivel.standalonesdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PersistableBundle;

import com.lorvivel.android.authentication.PushRequestJobService;
import com.lorvivel.android.authentication.PushRequestReceiver;
import com.lorvivel.command.AuthenticateManager;
import com.lorvivel.resources.authentication.AnonymousAuthenticateCallBack;
import com.lorvivel.resources.authentication.AnonymousAuthenticateData;
import com.lorvivel.resources.authentication.AuthenticationState;
import com.lorvivel.sdk.object.AnonymousAuthenticationRequest;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.testing.SignedInApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The anonymous-auth state listener, and silent tokens by push with the retry. */
@RunWith(RobolectricTestRunner.class)
public class SilentTokensTest {

    private static final String SILENT_TOKENS = "POST /api/v1.1/users/silent/tokens";
    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();
    private final List<AuthenticationState> states = new ArrayList<>();
    private final AuthenticateManager manager = AuthenticateManager.getInstance();

    @Before
    public void setUp() throws Exception {
        SignedInApp.prepareDevice(app);
        server.start();
        server.registerApp("app-uid", "app-secret", "Host", app.getPackageName(), null, new JSONArray());
        server.setSilentTokensByPush(true);
        SignedInApp.useServer(app, server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    private int silentTokenRequests() {
        int count = 0;
        for (String request : server.getRequests()) {
            count += request.equals(SILENT_TOKENS) ? 1 : 0;
        }
        return count;
    }


    @Test
    public void theRetryJobAsksAgainForTheTokenPush() throws Exception {
        LorvivelApiClient client = LorvivelApiClient.getClient(app, "app-uid", "app-secret");
        client.registerAuthStateListener(states::add);
        client.authenticate(new AnonymousAuthenticationRequest("push-token"), new AnonymousAuthenticateCallBack() {
            @Override
            public void onSuccess(AnonymousAuthenticateData data) {
            }

            @Override
            public void onFailure(int errorCode) {
            }
        });
        await(() -> silentTokenRequests() == 1 && states.contains(AuthenticationState.AccessTokenRequested));
        assertEquals(AuthenticationState.AccessTokenRequested, client.getAnonymousAuthenticationState());
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        PersistableBundle extras = scheduler.getPendingJob(802160651).getExtras();
        assertFalse(client.isLoggedIn());

        PushRequestJobService job = Robolectric.buildService(PushRequestJobService.class).create().get();
        assertTrue(job.onStartJob(SignedInApp.jobParameters(802160651, extras)));
        await(() -> silentTokenRequests() == 2 && shadowOf(job).getIsJobFinished());
        assertTrue(shadowOf(job).getIsRescheduleNeeded());
        assertNotNull(server.getTokenPush(extras.getString("REQUEST_CODE")));
        client.unregisterAuthStateListener();
    }

    @Test
    public void anExpiredCycleFailsInsteadOfAskingAgain() throws Exception {
        manager.onStateChanged(AuthenticationState.AccessTokenRequested);
        manager.pushRetryCount = 0;
        manager.pushStartTime = System.currentTimeMillis() - 9 * 3600 * 1000L;
        manager.listener = states::add;
        new PushRequestReceiver().onReceive(app, new Intent("action.alarm.retry_push_request")
                .putExtra("REQUEST_CODE", "code"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AuthenticationState.FailedReceivingAccessToken, states.get(states.size() - 1));
        assertEquals("com.lorvivel.android.SDK_AUTHENTICATE_FAILED",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertFalse(manager.shouldRetry());
        assertEquals(0, silentTokenRequests());
    }
}
