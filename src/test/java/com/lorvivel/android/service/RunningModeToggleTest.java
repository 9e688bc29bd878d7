package com.lorvivel.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvivel.android.receiver.RunningModeBroadcastReceiver;
import com.lorvivel.command.DatabaseHelper;
import com.lorvivel.server.AndroidKeyStoreStandIn;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.testing.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The running-mode notification's button, pressed twice (SensorCollectorsTest has the first press). */
@RunWith(RobolectricTestRunner.class)
public class RunningModeToggleTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Presses the button of the notification now shown and runs the job that its broadcast schedules. */
    private void pressTheButton() throws Exception {
        PendingIntent button = PendingIntent.getBroadcast(app, 1, new Intent(app, RunningModeBroadcastReceiver.class)
                .setAction(RunningModeService.ACTION_RUNNING_MODE), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT);
        button.send();
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        RunningModeJob job = Robolectric.buildService(RunningModeJob.class).create().get();
        job.onStartJob(SignedInApp.jobParameters(802160648, scheduler.getPendingJob(802160648).getExtras()));
        assertTrue(SignedInApp.idleUntil(() -> shadowOf(job).getIsJobFinished()));
    }

    /** The text of the running-mode notification now shown. */
    private String shownMode() {
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        View view = shown.contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(R.id.txtRunningModeDescription)).getText().toString();
    }

    @Test
    public void theSecondPressStopsWhatTheFirstStarted() throws Exception {
        AndroidKeyStoreStandIn.install();
        DatabaseHelper.reset(app);
        RunningModeService.updateRunningModeNotification(app, true);
        assertEquals("Running mode is off", shownMode());

        pressTheButton();
        assertEquals("Running mode is on", shownMode());
        pressTheButton();
        assertEquals("Running mode is off", shownMode());
        try (Cursor modes = DatabaseHelper.getInstance(app).query("running_mode", new String[]{"mode"}, null, null, null, "rowid", null)) {
            StringBuilder recorded = new StringBuilder();
            while (modes.moveToNext()) {
                recorded.append(recorded.length() > 0 ? "," : "").append(modes.getString(0));
            }
            assertEquals("start,stop", recorded.toString());
        }
    }
}
