package com.lorvivel.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.lorvivel.command.AuthorizedAppsTableHandler;
import com.lorvivel.command.EnvironmentRoute;
import com.lorvivel.command.EventDefinitionTableHandler;
import com.lorvivel.command.UserSession;
import com.lorvivel.core.environment.LorvivelEnvironmentType;
import com.lorvivel.resources.authentication.AnonymousAuthenticateCallBack;
import com.lorvivel.resources.authentication.AnonymousAuthenticateData;
import com.lorvivel.sdk.callbacks.GetPermissionsRequestCallbacks;
import com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks;
import com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks;
import com.lorvivel.sdk.object.AnonymousAuthenticationRequest;
import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.sdk.object.SubscriptionRequest;
import com.lorvivel.sdk.service.ILorvivelServiceBinder;
import com.lorvivel.server.AndroidKeyStoreStandIn;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import java.util.List;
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

/** Job 3: other apps subscribe, list subscriptions and read permissions through LorvivelService's binder. */
@RunWith(RobolectricTestRunner.class)
public class ServiceBinderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();
    private final Object[] result = {null};
    private String userId;
    private String token;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        try {
            WorkManager.initialize(app, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyStartedByAnEarlierTest) {
        }
        server.start();
        server.registerApp("app-uid", "app-secret", "Host", app.getPackageName(), "com.host.Receiver",
                new JSONArray().put(new JSONObject().put("name", "arrived_home").put("reason", "to greet you")));
        server.setSilentTokensByPush(false);
        UserSession.getInstance(app).setEnvironment(new EnvironmentRoute(server.getBaseUrl(),
                server.getBaseUrl(), LorvivelEnvironmentType.PRODUCTION, false));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        LorvivelApiClient client = LorvivelApiClient.getClient(app, "app-uid", "app-secret");
        client.authenticate(new AnonymousAuthenticationRequest("push-token"), new AnonymousAuthenticateCallBack() {
            @Override
            public void onSuccess(AnonymousAuthenticateData data) {
                userId = data.lorvivelId;
            }

            @Override
            public void onFailure(int errorCode) {
            }
        });
        assertTrue(idleUntil(() -> client.isLoggedIn()));
        token = client.getUserAccessToken();
        // The event catalogue (24) and the authorized apps (51), as sendCommands syncs them after login.
        for (int command : new int[]{24, 51}) {
            CommandService.startWork(app, new Intent(app, CommandService.class).putExtra("com.lorvivel.android.EXTRA_COMMAND", command));
        }
        assertTrue(idleUntil(() -> AuthorizedAppsTableHandler.queryByAppId(app, "app-uid") != null
                && EventDefinitionTableHandler.getInstance().getDefinitionByName(app, "arrived_home") != null));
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

    /** The request as another app's client parcels it across the binder, with its token. */
    private SubscriptionRequest request(String eventName) {
        Parcel parcel = Parcel.obtain();
        parcel.writeString("VERSIONING");
        parcel.writeString(eventName);
        parcel.writeString(token);
        parcel.writeString("com.lorvivel.android.ACTION_REGISTER_EVENT");
        parcel.writeString("greeting");
        parcel.writeString(null);
        parcel.writeByte((byte) 0);
        parcel.writeByte((byte) 0);
        parcel.writeByte((byte) 0);
        parcel.setDataPosition(0);
        return SubscriptionRequest.CREATOR.createFromParcel(parcel);
    }

    private Object subscribe(ILorvivelServiceBinder binder, String eventName) throws Exception {
        result[0] = null;
        binder.executeSubscriptionRequest(request(eventName), new SubscriptionRequestCallbacks.Stub() {
            @Override
            public void onSuccess(String eventName, Bundle bundle, String identifier) {
                result[0] = identifier;
            }

            @Override
            public void onFailure(String eventName, Bundle bundle, int code) {
                result[0] = code;
            }
        });
        assertTrue(idleUntil(() -> result[0] != null));
        return result[0];
    }

    @Test
    public void servesSubscriptionsAndPermissionsToBoundApps() throws Exception {
        ILorvivelServiceBinder binder = ILorvivelServiceBinder.Stub.asInterface(
                Robolectric.buildService(LorvivelService.class).create().get().onBind(new Intent()));
        assertTrue(binder.isApplicationAuthorizedInLorvivel("app-uid"));
        assertFalse(binder.isApplicationAuthorizedInLorvivel("other-app"));

        // An event with no definition is refused (11) before any request.
        assertEquals(11, subscribe(binder, "left_home"));
        assertEquals("greeting", subscribe(binder, "arrived_home"));
        // The server already holds this identifier: its refusal counts as success.
        assertEquals("greeting", subscribe(binder, "arrived_home"));
        assertEquals(1, server.getSubscriptions(userId, "app-uid").length());

        result[0] = null;
        binder.getSubscriptions(token, new GetSubscriptionsRequestCallbacks.Stub() {
            @Override
            public void onSuccess(List<AppSubscription> subscriptions) {
                result[0] = subscriptions;
            }

            @Override
            public void onFailure(Bundle bundle, int code) {
                result[0] = code;
            }
        });
        assertTrue(idleUntil(() -> result[0] != null));
        assertEquals("greeting", ((List<AppSubscription>) result[0]).get(0).identifier);

        result[0] = null;
        binder.getPermissions("app-uid", new GetPermissionsRequestCallbacks.Stub() {
            @Override
            public void onSuccess(List<Permission> permissions) {
                result[0] = permissions;
            }

            @Override
            public void onFailure(Bundle bundle, int code) {
                result[0] = code;
            }
        });
        assertTrue(idleUntil(() -> result[0] != null));
        assertEquals("arrived_home", ((List<Permission>) result[0]).get(0).getName());
    }
}
