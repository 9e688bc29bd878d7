package com.lorvivel.android.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.command.RequestIdCallback;
import com.lorvivel.command.TimestampPrefs;

import java.util.Calendar;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DataSyncJobService extends JobService {

    /**
     * This is the method that is called when the job's execution is to be started.
     * Note that this runs on main thread.
     * Return true if you'd like to handle this job's work in other thread.
     */
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Context context = getApplicationContext();
        Calendar calendar = Calendar.getInstance();

        SyncSource jobSource = SyncSource.DataSyncJobService;
        // From 23:00 through 01:59 local time the sync is tagged NightSyncJob. For example, at
        // 01:30 the hour is 1, which is below 2.
        if (calendar.get(Calendar.HOUR_OF_DAY) >= 23 || calendar.get(Calendar.HOUR_OF_DAY) < 2) {
            jobSource = SyncSource.NightSyncJob;
        }
        // The job stays open until the callback calls jobFinished. Passing false there asks for no
        // reschedule.
        TimestampPrefs.syncWithServerIfNecessary(context, false, jobSource, new RequestIdCallback() {
            @Override
            public void onRequestId(UUID requestId) {
                Logger.log(getApplicationContext(), Logger.Level.INFO, Logger.Category.SYNC_MANAGER, Logger.Type.CALLBACK,
                        "DataSyncJobService", "onStartJob", "onSyncBundleComplete: " + requestId.toString());
                jobFinished(jobParameters, false);
            }
        });
        // Return true if there is some process going on in background thread.
        return true;
    }

    /**
     * Called when the system stops the job before {@link #jobFinished(JobParameters, boolean)} was called.
     * Logs the stop and does not ask for a reschedule.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        // The log always names DataSyncJobService as the source, even for a job that started as a
        // night sync.
        String data = String.format("JobId: %d source: %s ", params.getJobId(), SyncSource.DataSyncJobService);
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.SYNC, getClass().getSimpleName(), "onStopJob()", data);
        return false;
    }
}
