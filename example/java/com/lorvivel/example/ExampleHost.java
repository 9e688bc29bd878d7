package com.lorvivel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.lorvivel.command.EnvironmentRouter;
import com.lorvivel.command.EventDefinitionTableHandler;
import com.lorvivel.command.LabelTableHandler;
import com.lorvivel.resources.place.AddPlaceListener;
import com.lorvivel.resources.place.PlaceNode;
import com.lorvivel.resources.authentication.AnonymousAuthenticateCallBack;
import com.lorvivel.resources.authentication.AnonymousAuthenticateData;
import com.lorvivel.resources.user.UserDetails;
import com.lorvivel.resources.user.UserDetailsCallbacks;
import com.lorvivel.sdk.object.AnonymousAuthenticationRequest;
import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.sdk.service.GetSubscriptionsCallbacks;
import com.lorvivel.sdk.service.SimulateEventCallBack;
import com.lorvivel.sdk.service.SubscriptionRequestCallbacks;
import com.lorvivel.server.AndroidKeyStoreStandIn;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: a short host app, run under Robolectric (README: `mvn -q -B test -Pexample`). It points the
 * SDK at the server stand-in, creates the client the way a host app does, signs a user in anonymously,
 * makes the main public calls (subscribe, add a place, user details, simulate an event, list the
 * subscriptions) and prints what the SDK reports.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        Application host = RuntimeEnvironment.getApplication();
        // The device: a key store, Bluetooth and location, and WorkManager started as a merged manifest does.
        AndroidKeyStoreStandIn.install();
        shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        WorkManager.initialize(host, new Configuration.Builder().build());

        LorvivelServer server = new LorvivelServer();
        server.start();
        try {
            // The host app as its developer registered it; the SDK discovers its route from the server.
            server.registerApp("example-app-uid", "example-app-secret", "Example", host.getPackageName(), null,
                    new JSONArray().put(new JSONObject().put("name", "arrived_home").put("displayName", "Home")));
            server.setSilentTokensByPush(false);
            EnvironmentRouter.discoverUrl = server.getBaseUrl() + "?uid=";

            LorvivelApiClient client = LorvivelApiClient.getClient(host, "example-app-uid", "example-app-secret");
            System.out.println("SDK version:       " + client.getSdkVersion());
            System.out.println("Logged in:         " + client.isLoggedIn());

            client.authenticate(new AnonymousAuthenticationRequest("example-push-token"), new AnonymousAuthenticateCallBack() {
                @Override
                public void onSuccess(AnonymousAuthenticateData data) {
                    System.out.println("Signed in as:      " + data.lorvivelId);
                }

                @Override
                public void onFailure(int errorCode) {
                    System.out.println("Sign-in failed:    " + errorCode);
                }
            });
            // After sign-in the SDK syncs the place labels and the event catalogue.
            idleUntil(() -> client.isLoggedIn() && LabelTableHandler.findByValue(host, "home") != null
                    && EventDefinitionTableHandler.getInstance().getDefinitionByName(host, "arrived_home") != null);
            System.out.println("Logged in:         " + client.isLoggedIn());
            System.out.println("User access token: " + client.getUserAccessToken());

            // The main public calls, each printing what comes back.
            final List<String> done = new ArrayList<>();
            client.subscribeToEvent("arrived_home", "home", new SubscriptionRequestCallbacks() {
                @Override
                public void onSuccess(String eventName, Bundle resultData, String identifier) {
                    done.add("Subscribed to:     " + eventName + " (" + identifier + ")");
                }

                @Override
                public void onFailure(String eventName, Bundle resultData, int errorCode) {
                    done.add("Subscribe failed:  " + errorCode);
                }
            });
            client.addPlace("home", 32.0853001, 34.7817676, "Main st 1", "Home", new AddPlaceListener() {
                @Override
                public void onSuccess(PlaceNode node) {
                    done.add("Place added:       " + node.getLorvivelId());
                }

                @Override
                public void onFailure(int reason, String description) {
                    done.add("Add place failed:  " + reason + " " + description);
                }
            });
            client.getUserDetails(new UserDetailsCallbacks() {
                @Override
                public void onSuccess(UserDetails details) {
                    done.add("User details of:   " + details.getData().getLorvivelId());
                }

                @Override
                public void onFailure(Bundle bundle, int errorType) {
                    done.add("User details failed: " + errorType);
                }
            });
            client.simulateAnEvent("arrived_home", new SimulateEventCallBack() {
                @Override
                public void onSuccess(String eventName) {
                    done.add("Event simulated:   " + eventName);
                }

                @Override
                public void onFailure(String eventName, String message) {
                    done.add("Simulation failed: " + message);
                }
            });
            idleUntil(() -> done.size() == 4);
            client.getSubscriptions(new GetSubscriptionsCallbacks() {
                @Override
                public void onSuccess(List<AppSubscription> subscriptions) {
                    done.add("Subscriptions:     " + subscriptions.size());
                }

                @Override
                public void onFailure(Bundle resultData, int errorCode) {
                    done.add("Subscriptions failed: " + errorCode);
                }
            });
            idleUntil(() -> done.size() == 5);
            for (String line : new ArrayList<>(done)) {
                System.out.println(line);
            }
            System.out.println("Places labelled home: " + client.getUserPlaceByLabelType("home").size());
        } finally {
            server.stop();
        }
    }

    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end && !condition.call(); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
