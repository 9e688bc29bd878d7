package com.lorvivel.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.PersistableBundle;
import android.support.annotation.RequiresApi;

import com.lorvivel.wtf.TaskExecutor;

/**
 * Needs API O, matching RunningModeBroadcastReceiver, which schedules it only on O and above.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class RunningModeJob extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        TaskExecutor.getInstance().execute(getApplicationContext(), "RunningModeJobThread", new Runnable() {
            @Override
            public void run() {
                PersistableBundle bundle = params.getExtras();
                // getBoolean defaults to false, so a job without the extra turns running mode off.
                boolean isOn = bundle.getBoolean("com.lorvivel.EXTRA_RUNNING_MODE");
                RunningModeService.applyRunningMode(getApplicationContext(), isOn);
                RunningModeJob.this.jobFinished(params, false);
            }
        });
        // True: the job stays open until the runnable calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
