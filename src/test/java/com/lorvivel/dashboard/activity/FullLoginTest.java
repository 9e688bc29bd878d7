package com.lorvivel.dashboard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvivel.android.service.CommandService;
import com.lorvivel.command.EnvironmentRouter;
import com.lorvivel.command.LorvivelController;
import com.lorvivel.command.PermissionsFragment;
import com.lorvivel.command.PhoneLoginFragment;
import com.lorvivel.command.PhoneVerificationFragment;
import com.lorvivel.resources.authentication.AuthenticateCallback;
import com.lorvivel.resources.authentication.AuthenticateData;
import com.lorvivel.sdk.object.AuthenticationRequest;
import com.lorvivel.sdk.object.BaseAuthenticationRequest.AuthenticationType;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.testing.SignedInApp;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 7 with its screens 52-55: the full phone login, code, permission approval and OAuth. */
@RunWith(RobolectricTestRunner.class)
public class FullLoginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();
    private final int[] failure = {0};
    private final AuthenticateData[] success = {null};
    private AppAuthenticationActivity activity;

    @Before
    public void setUp() throws Exception {
        SignedInApp.prepareDevice(app);
        server.start();
        JSONArray permissions = new JSONArray().put(new JSONObject().put("name", "arrived_home")
                .put("displayName", "Arrived home").put("reason", "to greet you"));
        server.registerApp("app-uid", "app-secret", "Host", app.getPackageName(), "com.host.Receiver", permissions);
        EnvironmentRouter.discoverUrl = server.getBaseUrl() + "?uid=";
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The app as the device holds it: signed, so the SDK can send its key hash.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("30820122")};
    }

    @After
    public void tearDown() {
        LorvivelController.logout2(app);
        server.stop();
    }

    /** Starts the full login from the client and opens the screen Android would start. */
    private void startLogin(String phone) throws Exception {
        AuthenticationRequest request = new AuthenticationRequest(null, AuthenticationType.FullAuthenticationUi);
        request.setPhone(phone);
        LorvivelApiClient client = LorvivelApiClient.getClient(app, "app-uid", "app-secret");
        assertTrue(client.authenticate(request, new AuthenticateCallback() {
            @Override
            public void onSuccess(AuthenticateData data) {
                success[0] = data;
            }

            @Override
            public void onFailure(int errorCode) {
                failure[0] = errorCode;
            }
        }));
        Intent started = null;
        for (int i = 0; i < 300 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
            Thread.sleep(10);
        }
        ActivityController<AppAuthenticationActivity> controller =
                Robolectric.buildActivity(AppAuthenticationActivity.class, started);
        activity = controller.setup().get();
        waitFor(PermissionsFragment.class);
        ListView rows = activity.findViewById(R.id.permissions_list);
        assertEquals(1, rows.getAdapter().getCount());
        activity.findViewById(R.id.approve_layout).performClick();
    }

    /** Idles the main looper and runs the CommandService starts until the screen shows type. */
    private Fragment waitFor(Class<?> type) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                if (CommandService.class.getName().equals(service.getComponent().getClassName())) {
                    CommandService.handleWork(app, service);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.login_activity_fragments_container);
            if (type == null ? activity.isFinishing() : type.isInstance(shown)) {
                return shown;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("never reached " + type);
    }

    @Test
    public void signsInWithPhoneCodeAndApprovedPermissions() throws Exception {
        startLogin("+15551234567");
        View code = waitFor(PhoneVerificationFragment.class).getView();
        ((EditText) code.findViewById(R.id.phone_verification_code)).setText(server.getSmsCode("+15551234567"));
        code.findViewById(R.id.phone_verification_fragment_phone_details_approve_btn).performClick();
        waitFor(null);

        assertEquals(0, failure[0]);
        JSONObject user = server.getUser("+15551234567");
        assertEquals(user.getString("lorvivelId"), success[0].getLorvivelUserId());
        assertTrue(user.getBoolean("verified"));
        LorvivelApiClient client = LorvivelApiClient.getClient(app, "app-uid", "app-secret");
        assertEquals(client.getUserAccessToken(), success[0].getAccessToken());
        assertTrue(client.isLoggedIn());
        assertTrue(server.getRequests().contains("POST /api/v1/oauth/authorize"));
    }

    @Test
    public void refusesAMalformedPhoneNumberAndAsksForAnother() throws Exception {
        startLogin("12ab");
        View entry = waitFor(PhoneLoginFragment.class).getView();

        assertNull(server.getUser("12ab"));
        assertNull(server.getSmsCode("12ab"));
        assertFalse(LorvivelApiClient.getClient(app, "app-uid", "app-secret").isLoggedIn());
        assertTrue(server.getRequests().contains("POST /api/v1/authentications"));
        TextInputLayout layout = entry.findViewById(R.id.authentication_fragment_email_edit_text_lyt);
        ((EditText) entry.findViewById(R.id.authentication_fragment_email_edit_text)).setText("");
        entry.findViewById(R.id.approve_layout).performClick();
        assertEquals(app.getString(R.string.lorvivel_sdk_error_msg_invalidate_phone_number), layout.getError());
        // Backing out of both screens ends the login; the caller hears code 5.
        activity.onBackPressed();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, failure[0]);
    }
}
