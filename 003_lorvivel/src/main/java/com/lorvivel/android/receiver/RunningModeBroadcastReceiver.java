package com.lorvivel.android.receiver;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import com.lorvivel.android.service.RunningModeJob;
import com.lorvivel.android.service.RunningModeService;

/**
 * Passes the running-mode flag from a wrapped intent on to RunningModeJob on O and above, or to
 * RunningModeService below O.
 */
public class RunningModeBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean canHandle = intent != null
                && "com.lorvivel.ACTION_RUNNING_MODE".equals(intent.getAction());

        if (!canHandle) {
            return;
        }

        // The flag is read from the inner intent under RUNNING_MODE_INTENT, not from the broadcast
        // itself. If the inner intent lacks the extra, nothing is done.
        Intent wrappedIntent = intent.getParcelableExtra("RUNNING_MODE_INTENT");
        if (wrappedIntent.hasExtra("com.lorvivel.EXTRA_RUNNING_MODE")) {

            Context applicationContext = context.getApplicationContext();
            boolean isOn = wrappedIntent.getBooleanExtra("com.lorvivel.EXTRA_RUNNING_MODE", false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                JobScheduler jobScheduler = (JobScheduler) applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (jobScheduler != null) {
                    PersistableBundle bundle = new PersistableBundle();
                    bundle.putBoolean("com.lorvivel.EXTRA_RUNNING_MODE", isOn);
                    ComponentName jobService = new ComponentName(applicationContext, RunningModeJob.class);
                    // A fixed job id means a new schedule replaces any pending running-mode job,
                    // so only the latest flag is delivered.
                    JobInfo.Builder jobBuilder = new JobInfo.Builder(802160648, jobService);
                    // No network requirement and a zero deadline let the job run as soon as
                    // possible.
                    JobInfo jobInfo = jobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                            .setOverrideDeadline(0)
                            .setExtras(bundle)
                            .build();
                    jobScheduler.schedule(jobInfo);
                }
            } else {
                Intent runningModeIntent = new Intent(applicationContext, RunningModeService.class);
                runningModeIntent.putExtra("com.lorvivel.EXTRA_RUNNING_MODE", isOn);
                applicationContext.startService(runningModeIntent);
            }
        }
    }
}
