package com.lorvivel.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.os.PersistableBundle;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.lorvivel.command.AuthorizedAppsTableHandler;
import com.lorvivel.command.DatabaseHelper;
import com.lorvivel.command.EnvironmentRoute;
import com.lorvivel.command.EventDefinitionTableHandler;
import com.lorvivel.command.UserSession;
import com.lorvivel.core.environment.LorvivelEnvironmentType;
import com.lorvivel.resources.authentication.AnonymousAuthenticateCallBack;
import com.lorvivel.resources.authentication.AnonymousAuthenticateData;
import com.lorvivel.resources.authentication.AuthenticateCallback;
import com.lorvivel.resources.authentication.AuthenticateData;
import com.lorvivel.sdk.object.AnonymousAuthenticationRequest;
import com.lorvivel.server.AndroidKeyStoreStandIn;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test setup shared by the event tests: the app "app-uid" (permission arrived_home) signed in anonymously
 * against a started stand-in, once the login's own syncs of the event catalogue (24) and the authorized
 * apps (51) are done.
 */
public final class SignedInApp {

    public String userId;
    public String token;

    /**
     * The device a sign-in starts from: a keystore, WorkManager (the host's merged manifest starts it through
     * androidx.startup; Robolectric does not), Bluetooth and location.
     */
    public static void prepareDevice(Application app) {
        AndroidKeyStoreStandIn.install();
        try {
            WorkManager.initialize(app, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyStartedByAnEarlierTest) {
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
    }

    /** The SDK pointed at the started stand-in. */
    public static void useServer(Application app, LorvivelServer server) {
        UserSession.getInstance(app).setEnvironment(new EnvironmentRoute(server.getBaseUrl(),
                server.getBaseUrl(), LorvivelEnvironmentType.PRODUCTION, false));
    }

    public static SignedInApp start(Application app, LorvivelServer server, String receiverName) throws Exception {
        prepareDevice(app);
        server.start();
        server.registerApp("app-uid", "app-secret", "Host", app.getPackageName(), receiverName,
                new JSONArray().put(new JSONObject().put("name", "arrived_home").put("reason", "to greet you")));
        server.setSilentTokensByPush(false);
        useServer(app, server);
        final SignedInApp signedIn = new SignedInApp();
        final LorvivelApiClient client = LorvivelApiClient.getClient(app, "app-uid", "app-secret");
        client.authenticate(new AnonymousAuthenticationRequest("push-token"), new AnonymousAuthenticateCallBack() {
            @Override
            public void onSuccess(AnonymousAuthenticateData data) {
                signedIn.userId = data.lorvivelId;
            }

            @Override
            public void onFailure(int errorCode) {
            }
        });
        assertTrue(idleUntil(() -> client.isLoggedIn()));
        signedIn.token = client.getUserAccessToken();
        // The login's own syncs: waiting for both to finish leaves no second writer of their tables.
        assertTrue(idleUntil(() -> !broadcasts(app, "com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE").isEmpty()
                && !broadcasts(app, "com.lorvivel.android.ACTION_AUTRIZED_APP_UPDATE").isEmpty()));
        assertTrue(AuthorizedAppsTableHandler.queryByAppId(app, "app-uid") != null
                && EventDefinitionTableHandler.getInstance().getDefinitionByName(app, "arrived_home") != null);
        return signedIn;
    }

    /** The broadcasts sent with the action. Background threads also send broadcasts: the list is read as a copy. */
    public static List<Intent> broadcasts(Application app, String action) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    /** A sign-in callback that keeps what it hears: the data in success[0], the error code in failure[0]. */
    public static AuthenticateCallback keeping(final AuthenticateData[] success, final int[] failure) {
        return new AuthenticateCallback() {
            @Override
            public void onSuccess(AuthenticateData data) {
                success[0] = data;
            }

            @Override
            public void onFailure(int errorCode) {
                failure[0] = errorCode;
            }
        };
    }

    /** Idles the main looper until the condition holds, for up to 30 s (the machine may be busy). */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * The anonymous sign-in of start (app "app-uid", no permissions) without waiting for the login's
     * catalogue syncs, for tests whose paths do not read the catalogue.
     */
    public static LorvivelApiClient signIn(Application app, LorvivelServer server) throws Exception {
        prepareDevice(app);
        server.start();
        server.registerApp("app-uid", "app-secret", "Host", app.getPackageName(), "com.host.Receiver", new JSONArray());
        server.setSilentTokensByPush(false);
        useServer(app, server);
        final LorvivelApiClient client = LorvivelApiClient.getClient(app, "app-uid", "app-secret");
        client.authenticate(new AnonymousAuthenticationRequest("push-token"), new AnonymousAuthenticateCallBack() {
            @Override
            public void onSuccess(AnonymousAuthenticateData data) {
            }

            @Override
            public void onFailure(int errorCode) {
            }
        });
        assertTrue(idleUntil(() -> client.isLoggedIn()));
        return client;
    }

    /** The rows of a table of the SDK's database that match the selection and its one value (null: every row). */
    public static int rows(Application app, String table, String selection, String value) {
        try (Cursor cursor = DatabaseHelper.getInstance(app).query(table, null, selection, value == null ? null : new String[]{value}, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** One column of the rows that match, joined by commas. */
    public static String column(Application app, String table, String column, String where) {
        try (Cursor cursor = DatabaseHelper.getInstance(app).query(table, new String[]{column}, where, null, null, null, null)) {
            StringBuilder values = new StringBuilder();
            while (cursor.moveToNext()) {
                values.append(values.length() > 0 ? "," : "").append(cursor.getString(0));
            }
            return values.toString();
        }
    }

    /** The parameters Android hands a job it runs (JobParameters has no public constructor). */
    public static JobParameters jobParameters(int jobId, PersistableBundle extras) throws Exception {
        Constructor<?> widest = JobParameters.class.getDeclaredConstructors()[0];
        for (Constructor<?> constructor : JobParameters.class.getDeclaredConstructors()) {
            widest = constructor.getParameterCount() > widest.getParameterCount() ? constructor : widest;
        }
        Class<?>[] types = widest.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = types[i] == PersistableBundle.class ? extras : types[i] == int.class ? jobId
                    : types[i] == boolean.class ? Boolean.FALSE : null;
        }
        widest.setAccessible(true);
        return (JobParameters) widest.newInstance(args);
    }

    /** The next start of this service that the program asked Android for; starts of other services before it are passed over. */
    public static Intent startedService(Application app, Class<?> service) {
        Intent start = shadowOf(app).getNextStartedService();
        while (!service.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(app).getNextStartedService();
        }
        return start;
    }

    /** A device for the collector tests, which need no sign-in: WorkManager and the database start anew for each test. */
    public static void freshDevice(Application app) throws Exception {
        AndroidKeyStoreStandIn.install();
        // WorkManager keeps the application of the test that started it: each test starts its own.
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            java.lang.reflect.Field field = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        WorkManager.initialize(app, new Configuration.Builder().build());
        DatabaseHelper.reset(app);
    }
}
