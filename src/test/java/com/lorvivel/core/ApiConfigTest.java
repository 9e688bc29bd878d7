package com.lorvivel.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The 002/003 request URLs follow the base-URL setting that UserSession keeps. */
@RunWith(RobolectricTestRunner.class)
public class ApiConfigTest {

    @Test
    public void requestUrlsFollowTheSessionBaseUrls() {
        Context context = RuntimeEnvironment.getApplication();
        PreferencesManager.getInstance(context);
        // The keys and the apply() of UserSession.setEnvironment.
        context.getSharedPreferences("lorvivel_preferences", Context.MODE_PRIVATE).edit()
                .putString("ENV_API_URL", "http://127.0.0.1:8089/")
                .putString("ENV_INPUT_API_URL", "http://127.0.0.1:8090/").apply();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("http://127.0.0.1:8089/v1/subscriptions", ApiConfig.BASE_URL + "v1/subscriptions");
        assertEquals("http://127.0.0.1:8089/api/nodes/", MapUrls.BASE_URL + "api/nodes/");
        assertEquals("http://127.0.0.1:8090/api/channels", MapUrls.BASE_PATH + "api/channels");
        assertEquals("127.0.0.1", ApiConfig.apiHost);
    }
}
