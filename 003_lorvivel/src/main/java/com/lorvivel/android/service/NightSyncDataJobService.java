package com.lorvivel.android.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.utils.Logger;

import java.util.Calendar;

/**
 * Job that requests a data sync only during the night window.
 */
@TargetApi(21)
public class NightSyncDataJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.log(this, Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.SYNC, this.getClass().getSimpleName(), "onStartJob()", null);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The window runs from 23:00 to 01:59. For example, at 22:30 the hour is 22, so job 281 is
        // cancelled; at 01:15 the hour is 1, so the sync broadcast is sent.
        if (calendar.get(Calendar.HOUR_OF_DAY) < 23 && calendar.get(Calendar.HOUR_OF_DAY) >= 2) {
            // Outside 11PM-2AM: no sync is requested
            JobServiceManager.cancelJob(getApplicationContext(), 281);
            jobFinished(params, false);
        } else {
            Intent intent = new Intent("com.lorvivel.android.ACTION_DATA_SYNC_REQUIRED");
            intent.putExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", Consts.SyncSource.NightSyncJob.ordinal());
            getApplicationContext().sendBroadcast(intent);
        }
        // False because the sync runs from the broadcast, not inside this job.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.SYNC, this.getClass().getSimpleName(), "onStopJob()", null);
        return false;
    }
}
