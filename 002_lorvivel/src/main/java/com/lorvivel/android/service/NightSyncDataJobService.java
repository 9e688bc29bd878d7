package com.lorvivel.android.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.ServiceScheduler;

import java.util.Calendar;

/**
 * Job that runs roughly every 20 minutes. The local hour decides whether the night window is still
 * open.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NightSyncDataJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        //Between 2am and 11pm the night job is finished; otherwise collections are synced
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // The night window runs from 23:00 to 01:59. From 02:00 to 22:59 the night sync service is
        // started with false, which finishes the night job.
        if ((cal.get(Calendar.HOUR_OF_DAY) < 23) && (cal.get(Calendar.HOUR_OF_DAY) >= 2)) {
            FileLogger.getInstance(getApplicationContext()).logMessage("Info", "NightSyncJobService current time > 2am and <11pm(" + cal.getTime() + "), finishing night job");
            getApplicationContext().startService(ServiceScheduler.getInstance().getNightSyncIntent(getApplicationContext(), false));
        } else {
            FileLogger.getInstance(getApplicationContext()).logMessage("Info", "NightSyncJobService current time < 2am and >11pm(" + cal.getTime() + "), syncing collections");
            Intent syncBroadcast = new Intent("com.lorvivel.android.ACTION_DATA_SYNC_REQUIRED");
            syncBroadcast.putExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", Consts.SyncSource.NightSyncJob.ordinal());
            getApplicationContext().sendBroadcast(syncBroadcast);
        }
        // All work is handed off before returning, so the job reports itself finished at once.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false means a stopped job is not rescheduled.
        return false;
    }
}
