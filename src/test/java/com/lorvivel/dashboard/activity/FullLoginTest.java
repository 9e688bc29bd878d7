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
import android.graphics.PixelFormat;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import org.robolectric.android.controller.ActivityController;

/** The full phone login and its screens: phone, code, permission approval and OAuth; a new phone's account. */
@RunWith(RobolectricTestRunner.class)
public class FullLoginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();
    private final int[] failure = {0};
    private final AuthenticateData[] success = {null};
    private final AuthenticateCallback callback = SignedInApp.keeping(success, failure);
    private AppAuthenticationActivity activity;
    private ActivityController<AppAuthenticationActivity> controller;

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
    private void open(String phone) throws Exception {
        AuthenticationRequest request = new AuthenticationRequest(null, AuthenticationType.FullAuthenticationUi);
        request.setPhone(phone);
        assertTrue(LorvivelApiClient.getClient(app, "app-uid", "app-secret").authenticate(request, callback));
        Intent[] started = {null};
        assertTrue(SignedInApp.idleUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null));
        controller = Robolectric.buildActivity(AppAuthenticationActivity.class, started[0]);
        activity = controller.setup().get();
    }

    /** Opens the login and approves the permissions shown on its first screen. */
    private void startLogin(String phone) throws Exception {
        open(phone);
        Fragment permissionScreen = waitFor(PermissionsFragment.class);
        ListView rows = activity.findViewById(R.id.permissions_list);
        runUntil(() -> rows.getAdapter().getCount() == 1);
        assertCovers(permissionScreen);
        activity.findViewById(R.id.approve_layout).performClick();
    }

    /** Idles the main looper and runs the CommandService starts until the condition holds. */
    private void runUntil(Callable<Boolean> condition) throws Exception {
        assertTrue(SignedInApp.idleUntil(() -> {
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                if (CommandService.class.getName().equals(service.getComponent().getClassName())) {
                    CommandService.handleWork(app, service);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            return condition.call();
        }));
    }

    /** The screen on top once it is of type (null: once the activity finishes). */
    private Fragment waitFor(Class<?> type) throws Exception {
        FragmentManager screens = activity.getSupportFragmentManager();
        runUntil(() -> type == null ? activity.isFinishing()
                : type.isInstance(screens.findFragmentById(R.id.login_activity_fragments_container)));
        return screens.findFragmentById(R.id.login_activity_fragments_container);
    }

    /** Screens are added over one another: each hides and takes the touches of those below. */
    private static void assertCovers(Fragment screen) {
        View root = screen.getView();
        assertTrue(root.isClickable());
        assertEquals(PixelFormat.OPAQUE, root.getBackground().getOpacity());
        assertButtonsWork(root);
    }

    /** Each button a screen shows does something. */
    private static void assertButtonsWork(View view) {
        assertTrue(!(view instanceof Button) || view.hasOnClickListeners());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            assertButtonsWork(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void createsTheAccountOfANewPhoneThenSignsInWithTheCodeAfterAWrongOne() throws Exception {
        startLogin("+15551234567");
        Fragment codeScreen = waitFor(PhoneVerificationFragment.class);
        assertCovers(codeScreen);
        // The server holds no user for the phone: the refused sign-in goes on to create the account.
        assertTrue(server.getRequests().contains("POST /api/v1/users"));
        View code = codeScreen.getView();
        EditText input = code.findViewById(R.id.phone_verification_code);
        View submit = code.findViewById(R.id.phone_verification_fragment_phone_details_approve_btn);
        String sent = server.getSmsCode("+15551234567");
        input.setText(sent.equals("0000") ? "1111" : "0000");
        submit.performClick();
        runUntil(() -> submit.isEnabled());
        assertEquals(app.getString(R.string.lorvivel_sdk_error_invalidate_phone_verification_code),
                ((TextInputLayout) code.findViewById(R.id.phone_verification_layout)).getError().toString());
        assertNull(success[0]);

        input.setText(sent);
        submit.performClick();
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
    public void signsInAKnownPhoneAfterARefusedRouteAndAClosedFirstScreen() throws Exception {
        AuthenticationRequest request = new AuthenticationRequest(null, AuthenticationType.FullAuthenticationUi);
        request.setPhone("+15550123");
        // The discover service knows no such app: refused (28).
        LorvivelApiClient.getClient(app, "unknown-uid", "app-secret").authenticate(request, callback);
        assertTrue(SignedInApp.idleUntil(() -> failure[0] == 28));
        failure[0] = 0;
        // No phone for the first screen: it closes at once (28).
        open(null);
        assertTrue(SignedInApp.idleUntil(() -> failure[0] == 28));
        assertTrue(activity.isFinishing());
        controller.destroy();

        // The server holds a user for this phone (issuing a token for it makes one).
        server.issueRefreshToken("+15550123");
        startLogin("+15550123");
        View code = waitFor(PhoneVerificationFragment.class).getView();
        ((EditText) code.findViewById(R.id.phone_verification_code)).setText(server.getSmsCode("+15550123"));
        code.findViewById(R.id.phone_verification_fragment_phone_details_approve_btn).performClick();
        waitFor(null);
        assertFalse(server.getRequests().contains("POST /api/v1/users"));
        assertEquals(server.getUser("+15550123").getString("lorvivelId"), success[0].getLorvivelUserId());
    }

    @Test
    public void aDefinitionsSyncEndingWhileThePermissionsShowDoesNotEndTheLogin() throws Exception {
        open("+15551234567");
        waitFor(PermissionsFragment.class);
        ListView rows = activity.findViewById(R.id.permissions_list);
        runUntil(() -> rows.getAdapter().getCount() == 1);
        // What the SDK's sync of the event definitions (command 24) broadcasts when it ends.
        app.sendBroadcast(new Intent("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE")
                .putExtra("com.lorvivel.android.EXTRA_PACKAGE", app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertNull(success[0]);
        // Backing out ends the login (code 5).
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, failure[0]);
        controller.destroy();
    }

    @Test
    public void refusesAMalformedPhoneNumberAndAsksForAnother() throws Exception {
        startLogin("12ab");
        Fragment entryScreen = waitFor(PhoneLoginFragment.class);
        assertCovers(entryScreen);
        View entry = entryScreen.getView();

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
