package com.lorvivel.example;

import android.app.Application;

import com.lorvivel.command.EnvironmentRoute;
import com.lorvivel.core.environment.LorvivelEnvironmentType;
import com.lorvivel.command.UserSession;
import com.lorvivel.server.AndroidKeyStoreStandIn;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: a short host app, run under Robolectric (README: `mvn -q -B test -Pexample`). It points the
 * SDK at the server stand-in, creates the client the way a host app does and prints what the SDK reports.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        Application host = RuntimeEnvironment.getApplication();
        AndroidKeyStoreStandIn.install();
        LorvivelServer server = new LorvivelServer();
        server.start();
        try {
            UserSession.getInstance(host).setEnvironment(new EnvironmentRoute(server.getBaseUrl(),
                    server.getBaseUrl(), LorvivelEnvironmentType.PRODUCTION, false));

            LorvivelApiClient client = LorvivelApiClient.getClient(host, "example-app-uid", "example-app-secret");

            System.out.println("SDK version:       " + client.getSdkVersion());
            System.out.println("Logged in:         " + client.isLoggedIn());
            System.out.println("User access token: " + client.getUserAccessToken());
        } finally {
            server.stop();
        }
    }
}
