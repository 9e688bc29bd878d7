package com.lorvivel.android.coordinate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.lorvivel.android.receiver.LorvivelReceiver;
import com.lorvivel.command.DataProviderRegistry;
import com.lorvivel.command.LorvivelController;
import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.testing.SignedInApp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Collection started on sign-in and stopped on logout, restarted by the receiver. */
// Runs by name: the 001 providers that coordination starts keep Play services clients, which outlive
// the test in this JVM and slow a later sign-in.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class DataCollectionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();
    private final List<String> started = new ArrayList<>();
    private final List<String> asked = new ArrayList<>();
    private int coordinations;

    @Before
    public void setUp() throws Exception {
        // The Play services version that play-services-basement's manifest adds on a merged build.
        android.content.pm.ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData = new android.os.Bundle();
        info.metaData.putInt("com.google.android.gms.version", 12451000);
        SignedInApp.start(app, server, LorvivelReceiver.class.getName());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs each coordinator start the program asked for, as Android would, and notes every service started. */
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent.getComponent().getClassName() + " " + intent.getIntExtra("com.lorvivel.android.EXTRA_COMMAND", 0));
            if (new ComponentName(app, LorvivelCoordinator.class).equals(intent.getComponent())) {
                coordinations += intent.getBooleanExtra("com.lorvivel.COORDINATION_ACTION", false) ? 1 : 0;
                Robolectric.buildService(LorvivelCoordinator.class, intent).create().startCommand(0, 1);
            }
        }
    }

    private Set<Integer> jobs() {
        Set<Integer> ids = new HashSet<>();
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            ids.add(job.getId());
        }
        return ids;
    }

    private int receiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, LorvivelReceiver.class));
    }

    @Test
    public void signInStartsCollectionAndLogoutStopsIt() throws Exception {
        assertTrue(SignedInApp.idleUntil(() -> {
            runStartedServices();
            return jobs().contains(1001);
        }));
        // With the 003 jobs, the 001 hourly grouped sync and providers; the raw-data sync is job 45 alone.
        assertTrue(jobs().containsAll(java.util.Arrays.asList(45, 666, 777, 888, 1004, 1005, 802160645)));
        assertFalse(jobs().contains(802160642));
        assertNotNull(DataProviderRegistry.getInstance().getProvider(DataProvider.DataType.LOCATION));
        assertTrue(started.contains("com.lorvivel.android.service.MiscEventsService 0"));
        assertTrue(started.contains("com.lorvivel.android.service.StepDetectionService 0"));
        // The session restart: subscriptions (40), location registration (17), housekeeping job 1002.
        assertTrue(started.contains("com.lorvivel.android.service.LorvivelService 40"));
        assertTrue(started.contains("com.lorvivel.android.service.LorvivelService 17"));
        assertTrue(jobs().contains(1002));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());

        LorvivelController.logout2(app);
        assertTrue(SignedInApp.idleUntil(() -> {
            runStartedServices();
            return jobs().isEmpty();
        }));
        assertNull(DataProviderRegistry.getInstance().getProvider(DataProvider.DataType.LOCATION));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
    }

    private static final String COORDINATION = LorvivelCoordinator.class.getName() + " 0";

    /** Sends the broadcast and waits for the service start expected ("class command"), or 2 s when none is. */
    private boolean broadcast(Intent intent, String expected) throws Exception {
        started.clear();
        app.sendBroadcast(intent);
        long end = System.currentTimeMillis() + 2000;
        return SignedInApp.idleUntil(() -> {
            runStartedServices();
            return expected == null ? System.currentTimeMillis() > end : started.contains(expected);
        });
    }

    @Test
    public void bootAndAppUpdateRestartCollectionOnlyForASignedInUser() throws Exception {
        runStartedServices();
        ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll(); // a reboot drops the jobs
        assertTrue(broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED), COORDINATION));
        assertTrue(SignedInApp.idleUntil(() -> {
            runStartedServices();
            return jobs().containsAll(java.util.Arrays.asList(45, 666, 1001, 1002, 802160645));
        }));
        assertTrue(started.contains("com.lorvivel.android.service.LorvivelService 17"));
        assertTrue(broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED), "com.lorvivel.android.service.CommandService 56"));

        // Another app's logout: this app coordinates again; its own logout is ignored.
        assertTrue(broadcast(new Intent("com.lorvivel.android.ACTION_USER_LOGGED_OUT").putExtra("com.lorvivel.android.AUTHORIZED_APP", "other.app"), COORDINATION));
        broadcast(new Intent("com.lorvivel.android.ACTION_USER_LOGGED_OUT").putExtra("com.lorvivel.android.AUTHORIZED_APP", app.getPackageName()), null);
        assertFalse(started.contains(COORDINATION));

        LorvivelController.logout2(app);
        runStartedServices();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, LorvivelReceiver.class), null);
        assertTrue(started.toString(), started.isEmpty());
    }

    private PendingIntent alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (("com.lorvivel.android." + action).equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm.operation;
            }
        }
        return null;
    }

    @Test
    public void updatedPlayServicesAndSignInSetTheirOneMinuteAlarmsAndANotificationActionOpensTheDialer() throws Exception {
        runStartedServices();
        // Intents with data are handed to the receiver as Android does (Robolectric matches no data to manifest filters).
        new LorvivelReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.google.android.gms")));
        app.sendBroadcast(new Intent("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL"));
        new LorvivelReceiver().onReceive(app, new Intent("com.lorvivel.android.ACTION_CALL_PERSON_FROM_NOTIFICATION_ACTION", Uri.parse("tel:+15550100"))
                .putExtra("com.lorvivel.android.EXTRA_NOTIFICATION_ID", 7));
        // The update restarts the collection at once (its sync jobs) and asks for coordination in a minute.
        assertTrue(SignedInApp.idleUntil(() -> jobs().contains(802160645) && !jobs().contains(802160642)));
        // SDK_AUTHENTICATE_SUCCESSFUL asks for the raw-data sync in a minute.
        assertTrue(SignedInApp.idleUntil(() -> alarm("ACTION_SYNC_RAW_DATA_POST_AUTHENTICATION") != null));
        PendingIntent activation = alarm("ACTION_DATA_COLLECTION_ACTIVATION_NEEDED");
        started.clear();
        activation.send();
        assertTrue(SignedInApp.idleUntil(() -> {
            runStartedServices();
            return started.contains(COORDINATION);
        }));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
        // A card update sent to the receiver reaches the host's receivers once, not the receiver again.
        String update = "com.lorvivel.android.ACTION_UPDATE_CARD_ON_NEW_NOTIFICATION";
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(update).setClass(app, LorvivelReceiver.class).putExtra("com.lorvivel.android.EXTRA_NOTIFICATION_ID", 7));
        // Turn by turn: a receiver that takes its own relay never leaves the looper idle.
        for (int turn = 0; turn < 60; turn++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(2, SignedInApp.broadcasts(app, update).size());
        assertNull(SignedInApp.broadcasts(app, update).get(1).getComponent());
        assertEquals(7, SignedInApp.broadcasts(app, update).get(1).getIntExtra("com.lorvivel.android.EXTRA_NOTIFICATION_ID", 0));

        LorvivelController.stopDataCollection(app);
        assertFalse(jobs().contains(802160642) || jobs().contains(802160645));
    }

    private static final String LOGGED_IN = "com.lorvivel.COORDINATION_INFO_IS_LOGGED_IN";

    /**
     * Installs a second app that embeds the SDK, signed in with the SDK version given; its coordinator, stood
     * in by a Messenger, answers a request (what 1) with the info returned (what 2).
     */
    private Bundle installOtherApp(final String packageName, String version) throws Exception {
        final Bundle info = new Bundle();
        info.putBoolean(LOGGED_IN, true);
        info.putString("com.lorvivel.KEY_COORDINATION_INFO_VERSION", version);
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
        ComponentName coordinator = new ComponentName(packageName, LorvivelCoordinator.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(coordinator);
        shadowOf(app.getPackageManager()).addIntentFilterForService(coordinator, new IntentFilter("com.lorvivel.ACTION_GET_APP_COORDINATION_INFO"));
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                asked.add(packageName);
                Message reply = Message.obtain(null, 2);
                reply.setData(new Bundle(info));
                try {
                    msg.replyTo.send(reply);
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            }
        });
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(coordinator), coordinator, messenger.getBinder());
        return info;
    }

    /**
     * Runs the coordinations the program asked for until each has asked the other apps (none is left to block
     * the tasks queued after it) and the condition holds.
     */
    private boolean coordinated(int otherApps, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        return SignedInApp.idleUntil(() -> {
            runStartedServices();
            return asked.size() == otherApps * coordinations && condition.call();
        });
    }

    /** Whether this app's coordinator was stopped, as stopping the collection does. */
    private boolean coordinatorStopped() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (LorvivelCoordinator.class.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** The logout of another app, as its coordinator tells this app's receiver. */
    private Intent loggedOut(String packageName) {
        return new Intent("com.lorvivel.android.ACTION_USER_LOGGED_OUT").setClassName(app, LorvivelReceiver.class.getName())
                .putExtra("com.lorvivel.android.AUTHORIZED_APP", packageName);
    }

    @Test
    public void anotherSignedInAppWithANewerSdkCollectsUntilItsUserLogsOutAndThisAppsLogoutLetsItCoordinate() throws Exception {
        Bundle other = installOtherApp("other.app", "5.4");
        // The sign-in's coordination asks other.app, whose SDK is newer: this app does not collect.
        assertTrue(coordinated(1, () -> coordinatorStopped()));
        assertFalse(jobs().contains(1001));

        other.putBoolean(LOGGED_IN, false);
        assertTrue(broadcast(loggedOut("other.app"), COORDINATION));
        assertTrue(coordinated(1, () -> jobs().contains(1001)));

        LorvivelController.logout2(app);
        assertTrue(SignedInApp.idleUntil(() -> {
            runStartedServices();
            for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
                if (intent.getComponent() != null && "other.app".equals(intent.getComponent().getPackageName())) {
                    return LorvivelReceiver.class.getName().equals(intent.getComponent().getClassName())
                            && app.getPackageName().equals(intent.getStringExtra("com.lorvivel.android.AUTHORIZED_APP"));
                }
            }
            return false;
        }));
    }

    /**
     * The one to collect: among the signed-in apps on the same environment (staging or not), the newest SDK
     * version, compared number by number, and the first package name at equal versions.
     */
    @Test
    public void onlyTheSignedInAppWithTheNewestSdkOnItsEnvironmentCollects() throws Exception {
        installOtherApp("a.app", "9.0").putBoolean(LOGGED_IN, false);
        installOtherApp("b.app", "9.0").putBoolean("com.lorvivel.KEY_COORDINATION_INFO_IS_STAGING", true);
        installOtherApp("c.app", "5.3.1");
        Bundle last = installOtherApp("z.app", "5.3.1.4");
        assertTrue(coordinated(4, () -> jobs().contains(1001)));

        last.putString("com.lorvivel.KEY_COORDINATION_INFO_VERSION", "5.3.1.10");
        assertTrue(broadcast(loggedOut("c.app"), COORDINATION));
        assertTrue(coordinated(4, () -> !jobs().contains(1001)));
        LorvivelController.logout2(app); // a later test's sign-in starts signed out
    }
}
