package com.lorvivel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.lorvivel.command.EnvironmentRouter;
import com.lorvivel.resources.authentication.AnonymousAuthenticateCallBack;
import com.lorvivel.resources.authentication.AnonymousAuthenticateData;
import com.lorvivel.sdk.object.AnonymousAuthenticationRequest;
import com.lorvivel.server.AndroidKeyStoreStandIn;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: a short host app, run under Robolectric (README: `mvn -q -B test -Pexample`). It points the
 * SDK at the server stand-in, creates the client the way a host app does, signs a user in anonymously
 * and prints what the SDK reports.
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
            server.registerApp("example-app-uid", "example-app-secret", "Example", host.getPackageName(), null, new JSONArray());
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
            for (int i = 0; i < 500 && !client.isLoggedIn(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println("Logged in:         " + client.isLoggedIn());
            System.out.println("User access token: " + client.getUserAccessToken());
        } finally {
            server.stop();
        }
    }
}
