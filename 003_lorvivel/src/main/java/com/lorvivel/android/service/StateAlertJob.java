package com.lorvivel.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;

import com.lorvivel.command.CommandLauncher;
import com.lorvivel.wtf.TaskExecutor;

/**
 * {@link JobService} implementation for handling state alert triggers.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class StateAlertJob extends JobService {

    /**
     * Returning true keeps the job active until the task calls jobFinished on the TaskExecutor
     * thread.
     */
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        TaskExecutor.getInstance().execute(getApplicationContext(), "StateAlertJobThread", new Runnable() {
            @Override
            public void run() {
                // Copies the job's PersistableBundle extras into a plain Bundle for showStateAlert.
                Bundle triggerExtras = new Bundle();
                triggerExtras.putAll(jobParameters.getExtras());
                StateAlertService.showStateAlert(getApplicationContext(), CommandLauncher.bundleToMap(triggerExtras));
                jobFinished(jobParameters, false);
            }
        });
        return true;
    }

    /**
     * Returning false means a job stopped by the system is not rescheduled.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
