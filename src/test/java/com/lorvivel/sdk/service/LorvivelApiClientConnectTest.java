package com.lorvivel.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Looper;

import com.lorvivel.sdk.util.Builder;

import com.lorvivel.server.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Binding to the companion app's service. */
@RunWith(RobolectricTestRunner.class)
public class LorvivelApiClientConnectTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final int[] failure = {0};
    private final boolean[] connected = {false};

    @Before
    public void keyStore() {
        AndroidKeyStoreStandIn.install();
    }

    private LorvivelApiClient client() {
        Builder builder = new Builder(app);
        builder.mConnectionCallbacks = new LorvivelApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected() {
                connected[0] = true;
            }

            @Override
            public void onFailedToConnect(int errorCode) {
                failure[0] = errorCode;
            }
        };
        return builder.build();
    }

    @Test
    public void failsWithoutTheCompanionApp() {
        LorvivelApiClient client = client();
        client.connect();
        assertEquals(4, failure[0]);
        assertFalse(client.isConnecting());
    }

    @Test
    public void bindsToTheCompanionService() {
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.lorvivel.weave";
        shadowOf(app.getPackageManager()).installPackage(companion);
        ComponentName service = new ComponentName("com.lorvivel.weave", "com.lorvivel.android.service.LorvivelService");
        shadowOf(app).setComponentNameAndServiceForBindService(service, new Binder());

        LorvivelApiClient client = client();
        client.connect();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(connected[0]);
        assertTrue(client.isConnected());
        client.disconnect();
        assertFalse(client.isConnected());
    }
}
