package com.lorvivel.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.android.gms.location.LocationListener;
import com.lorvivel.android.coordinate.LorvivelCoordinator;
import com.lorvivel.android.database.LocationsLoggingTableHandler;
import com.lorvivel.android.database.provider.LorvivelContentProvider;
import com.lorvivel.command.DataProviderRegistry;
import com.lorvivel.command.DeviceStateTableHandler;
import com.lorvivel.command.UserSession;
import com.lorvivel.core.data.foreground.ForegroundService;
import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.gms.LocationManager2;
import com.lorvivel.server.AndroidKeyStoreStandIn;
import com.lorvivel.testing.SignedInApp;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The keep-alive job (666) and service, the activity/location watchdog (1001), the foreground hub, the provider. */
@RunWith(RobolectricTestRunner.class)
public class KeepUpCollectionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        try {
            WorkManager.initialize(app, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyStartedByAnEarlierTest) {
        }
    }

    private void running(Class<?> service) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, service);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    @Test
    public void keepAliveRestartsCoordinationOnlyWhenNoCollectionServiceRuns() {
        Robolectric.buildService(KeepAliveSyncJobService.class).create().get().onStartJob(null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LorvivelCoordinator.class.getName(), started.getComponent().getClassName());
        assertEquals(true, started.getBooleanExtra("com.lorvivel.COORDINATION_ACTION", false));

        running(MiscEventsService.class);
        Robolectric.buildService(KeepAliveSyncJobService.class).create().get().onStartJob(null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void keepAliveServiceRestartsCoordinationForASignedInUserOnly() {
        KeepAliveSyncIntentService keepAlive = Robolectric.buildService(KeepAliveSyncIntentService.class).create().get();
        UserSession.getInstance(app).setAccessToken("sdk-token");
        keepAlive.onHandleIntent(new Intent());
        assertEquals(LorvivelCoordinator.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Signed out, nothing is kept alive.
        UserSession.getInstance(app).resetPreferences();
        keepAlive.onHandleIntent(new Intent());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The location client of the registration command, among LocationManager2's clients by source. */
    private static LocationListener locationClient() throws Exception {
        Field instances = LocationManager2.class.getDeclaredField("instances");
        instances.setAccessible(true);
        Map<?, ?> clients = (Map<?, ?>) instances.get(null);
        return clients == null ? null : (LocationListener) clients.get("LocationRegistrationCommand");
    }

    @Test
    public void watchdogRestartsTheServiceAndItsLocationRegistrationWhenTheyDied() throws Exception {
        // The last fix is 30 minutes old and the registration was never renewed.
        app.getSharedPreferences("LOCATION_PREFS_NAME", Context.MODE_PRIVATE).edit().putString("KEY_LOCATION",
                "{\"lat\":32.1,\"lon\":34.8,\"timestamp\":" + (System.currentTimeMillis() / 1000 - 1800) + "}").commit();
        Robolectric.buildService(ActivityLocationWatchdogJobService.class).create().get().onStartJob(null);
        assertEquals(LorvivelService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The location registration (command 21 of CommandService) is restarted and its time kept.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(CommandService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildService(CommandService.class, registration).create().startCommand(0, 1);
        assertTrue(SignedInApp.idleUntil(() -> locationClient() != null));
        // Play services hands its client a fix, which goes to the location store as a continuous one.
        Location fix = new Location("fused");
        fix.setTime(System.currentTimeMillis());
        locationClient().onLocationChanged(fix);
        Intent stored = shadowOf(app).getNextStartedService();
        assertEquals(LocationUpdatesIntentService.class.getName(), stored.getComponent().getClassName());
        assertEquals(LocationsLoggingTableHandler.LocationSource.continuous, stored.getSerializableExtra("LOCATION_UPDATE_SOURCE"));

        // The service runs and the registration was just renewed: nothing is restarted.
        running(LorvivelService.class);
        Robolectric.buildService(ActivityLocationWatchdogJobService.class).create().get().onStartJob(null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void foregroundHubShowsItsNotificationRunsTheProvidersAndCoordinatesWhenDestroyed() {
        UserSession.getInstance(app).setAccessToken("sdk-token");
        UserSession.getInstance(app).setAsForeground(true);
        ResolveInfo host = new ResolveInfo();
        host.activityInfo = new ActivityInfo();
        host.activityInfo.packageName = app.getPackageName();
        host.activityInfo.name = "HostActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), host);

        // The Play services version that play-services-basement's manifest adds on a merged build.
        android.content.pm.ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData = new android.os.Bundle();
        info.metaData.putInt("com.google.android.gms.version", 12451000);
        ServiceController<ForegroundService> hub = Robolectric.buildService(ForegroundService.class,
                new Intent("com.lorvivel.START_FOREGROUND").putExtra("activate_foreground", true)).create().startCommand(0, 1);
        assertEquals(23, shadowOf(hub.get()).getLastForegroundNotificationId());
        assertNotNull(DataProviderRegistry.getInstance().getProvider(DataProvider.DataType.STEPS));

        hub.destroy();
        assertEquals(LorvivelCoordinator.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void providerAnswersFromTheProgramsOneDatabaseWhichItsFirstStartKeeps() {
        DeviceStateTableHandler.insert(app, DeviceStateTableHandler.createValues("upgradeApp", "5.3.1.4(MDX)", "onChange"));
        Uri deviceStates = Uri.parse("content://" + LorvivelContentProvider.getAuthority(app) + "/device_state");
        ContentResolver resolver = app.getContentResolver();
        assertEquals(true, resolver.call(deviceStates, "INIT_DB", null, null).getBoolean("INIT_DB"));

        try (Cursor cursor = resolver.query(deviceStates, null, "state_name = ?", new String[]{"upgradeApp"}, null)) {
            assertEquals(1, cursor.getCount());
        }
        assertEquals(true, resolver.call(deviceStates, "CLOSE_DB", null, null).getBoolean("CLOSE_DB"));
        assertNull(resolver.query(deviceStates, null, null, null, null));
    }
}
