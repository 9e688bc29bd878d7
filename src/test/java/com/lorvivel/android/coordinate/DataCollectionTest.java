package com.lorvivel.android.coordinate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lorvivel.android.receiver.LorvivelReceiver;
import com.lorvivel.command.LorvivelController;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.testing.SignedInApp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 68, 69, 74: a sign-in starts data collection through the coordinator, a logout stops it. */
@RunWith(RobolectricTestRunner.class)
public class DataCollectionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();
    private final List<String> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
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
            if (LorvivelCoordinator.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(LorvivelCoordinator.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Idles the main looper until the condition holds, for up to 30 s (the machine may be busy). */
    private static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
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
        assertTrue(waitFor(() -> {
            runStartedServices();
            return jobs().contains(1001);
        }));
        assertTrue(jobs().containsAll(java.util.Arrays.asList(45, 666, 777, 888, 1004, 1005)));
        assertTrue(started.contains("com.lorvivel.android.service.MiscEventsService 0"));
        assertTrue(started.contains("com.lorvivel.android.service.StepDetectionService 0"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());

        LorvivelController.logout2(app);
        assertTrue(waitFor(() -> {
            runStartedServices();
            return jobs().isEmpty();
        }));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
    }

    private static final String COORDINATION = LorvivelCoordinator.class.getName() + " 0";

    /** Sends the broadcast and waits for the service start expected ("class command"), or 2 s when none is. */
    private boolean broadcast(Intent intent, String expected) throws Exception {
        started.clear();
        app.sendBroadcast(intent);
        long end = System.currentTimeMillis() + 2000;
        return waitFor(() -> {
            runStartedServices();
            return expected == null ? System.currentTimeMillis() > end : started.contains(expected);
        });
    }

    @Test
    public void bootAndAppUpdateRestartCollectionOnlyForASignedInUser() throws Exception {
        runStartedServices();
        ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll(); // a reboot drops the jobs
        assertTrue(broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED), COORDINATION));
        assertTrue(waitFor(() -> {
            runStartedServices();
            return jobs().containsAll(java.util.Arrays.asList(45, 666, 1001));
        }));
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
}
