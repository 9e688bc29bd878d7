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
        assertTrue(jobs().containsAll(java.util.Arrays.asList(45, 666, 777, 888, 1004, 1005)));
        assertTrue(started.contains("com.lorvivel.android.service.MiscEventsService 0"));
        assertTrue(started.contains("com.lorvivel.android.service.StepDetectionService 0"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());

        LorvivelController.logout2(app);
        assertTrue(SignedInApp.idleUntil(() -> {
            runStartedServices();
            return jobs().isEmpty();
        }));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
    }

    private void broadcast(Intent intent) throws Exception {
        started.clear();
        app.sendBroadcast(intent);
        SignedInApp.idleUntil(() -> {
            runStartedServices();
            return jobs().contains(1001);
        });
    }

    @Test
    public void bootAndAppUpdateRestartCollectionOnlyForASignedInUser() throws Exception {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        runStartedServices();
        scheduler.cancelAll(); // a reboot drops the jobs, which are not persisted
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(jobs().containsAll(java.util.Arrays.asList(45, 666, 1001)));

        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertTrue(started.contains("com.lorvivel.android.service.CommandService 56"));

        // Another app's logout: this app coordinates again; its own logout is ignored.
        scheduler.cancelAll();
        broadcast(new Intent("com.lorvivel.android.ACTION_USER_LOGGED_OUT").putExtra("com.lorvivel.android.AUTHORIZED_APP", "other.app"));
        assertTrue(started.contains(LorvivelCoordinator.class.getName() + " 0"));
        broadcast(new Intent("com.lorvivel.android.ACTION_USER_LOGGED_OUT").putExtra("com.lorvivel.android.AUTHORIZED_APP", app.getPackageName()));
        assertFalse(started.contains(LorvivelCoordinator.class.getName() + " 0"));

        LorvivelController.logout2(app);
        runStartedServices();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, LorvivelReceiver.class));
        assertTrue(started.toString(), started.isEmpty());
    }
}
