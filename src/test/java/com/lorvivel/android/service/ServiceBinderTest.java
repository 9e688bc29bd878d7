package com.lorvivel.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import com.lorvivel.command.LorvivelController;
import com.lorvivel.core.EventSubscriberDb;
import com.lorvivel.sdk.callbacks.GetPermissionsRequestCallbacks;
import com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks;
import com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks;
import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.sdk.object.SubscriptionRequest;
import com.lorvivel.sdk.service.ILorvivelServiceBinder;
import com.lorvivel.server.LorvivelServer;

import java.util.List;

import com.lorvivel.testing.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Other apps subscribe, list subscriptions and read permissions through LorvivelService's binder. */
@RunWith(RobolectricTestRunner.class)
public class ServiceBinderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();
    private final Object[] result = {null};
    private String userId;
    private String token;

    @Before
    public void setUp() throws Exception {
        SignedInApp signedIn = SignedInApp.start(app, server, "com.host.Receiver");
        userId = signedIn.userId;
        token = signedIn.token;
    }

    @After
    public void tearDown() {
        LorvivelController.logout2(app);
        server.stop();
    }

    /** The request as another app's client parcels it across the binder, with its token. */
    private SubscriptionRequest request(String eventName) {
        return request(eventName, "com.lorvivel.android.ACTION_REGISTER_EVENT", "greeting");
    }

    private SubscriptionRequest request(String eventName, String action, String identifier) {
        Parcel parcel = Parcel.obtain();
        parcel.writeString("VERSIONING");
        parcel.writeString(eventName);
        parcel.writeString(token);
        parcel.writeString(action);
        parcel.writeString(identifier);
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
        assertTrue(SignedInApp.idleUntil(() -> result[0] != null));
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
        assertTrue(SignedInApp.idleUntil(() -> result[0] != null));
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
        assertTrue(SignedInApp.idleUntil(() -> result[0] != null));
        assertEquals("arrived_home", ((List<Permission>) result[0]).get(0).getName());
    }

    // An app that kept no identifier unsubscribes by the event name alone: the one stored subscription goes.
    @Test
    public void unsubscribesByTheEventNameAlone() throws Exception {
        ILorvivelServiceBinder binder = ILorvivelServiceBinder.Stub.asInterface(
                Robolectric.buildService(LorvivelService.class).create().get().onBind(new Intent()));
        assertEquals("greeting", subscribe(binder, "arrived_home"));

        result[0] = null;
        binder.executeSubscriptionRequest(request("arrived_home", "com.lorvivel.android.ACTION_UNREGISTER_EVENT", null),
                new SubscriptionRequestCallbacks.Stub() {
            @Override
            public void onSuccess(String eventName, Bundle bundle, String identifier) {
                result[0] = "removed";
            }

            @Override
            public void onFailure(String eventName, Bundle bundle, int code) {
                result[0] = code;
            }
        });
        assertTrue(SignedInApp.idleUntil(() -> result[0] != null));
        assertEquals("removed", result[0]);
        assertEquals(0, server.getSubscriptions(userId, "app-uid").length());
        assertEquals(0, EventSubscriberDb.getInstance().getSubscriptionIds(app, "arrived_home", "app-uid").size());
    }
}
