package com.lorvivel.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import com.lorvivel.command.DatabaseHelper;
import com.lorvivel.command.EnvironmentRoute;
import com.lorvivel.command.UserSession;
import com.lorvivel.core.environment.LorvivelEnvironmentType;
import com.lorvivel.resources.user.UserDetails;
import com.lorvivel.resources.user.UserDetailsCallbacks;
import com.lorvivel.server.AndroidKeyStoreStandIn;
import com.lorvivel.server.LorvivelServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The 002 stores write the program's one database, and the 002 requests take its one request path. */
@RunWith(RobolectricTestRunner.class)
public class OneProgramPathsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void stepsLoggedBy002AreRowsOfTheOneDatabase() {
        AndroidKeyStoreStandIn.install();
        StepsLoggingTable.getInstance().logSteps(context, 90500L, 42, 1);

        Cursor cursor = DatabaseHelper.getInstance(context).query("table_steps_logging", null, null, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(42, cursor.getInt(cursor.getColumnIndex("steps_count")));
        assertEquals(90, StepsLoggingTable.getInstance().toJsonRecord(cursor, null).optLong("timestamp"));
        cursor.close();
    }

    @Test
    public void a002RequestReachesTheSessionServerWithItsBearerToken() throws Exception {
        AndroidKeyStoreStandIn.install();
        LorvivelServer server = new LorvivelServer();
        server.start();
        try {
            UserSession.getInstance(context).setEnvironment(new EnvironmentRoute(server.getBaseUrl(),
                    server.getBaseUrl(), LorvivelEnvironmentType.PRODUCTION, false));
            shadowOf(Looper.getMainLooper()).idle();
            final int[] failure = {0};
            new UserDetailsRequester(context).fetchUserDetails("revoked-token", new UserDetailsCallbacks() {
                @Override
                public void onSuccess(UserDetails details) {
                }

                @Override
                public void onFailure(Bundle data, int errorCode) {
                    failure[0] = errorCode;
                }
            });
            for (int i = 0; i < 500 && failure[0] == 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // The stand-in refuses the unknown token: the requester reports a request error.
            assertEquals(2, failure[0]);
            assertTrue(server.getRequests().contains("GET /v1/users/@bearer"));
        } finally {
            server.stop();
        }
    }
}
