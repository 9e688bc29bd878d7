package com.lorvivel.android.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.wtf.PrefsStore;

import java.util.Calendar;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NightSyncDataJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.logEvent(this, Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.SYNC, getClass().getSimpleName(), "onStartJob()", null);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // Outside the night window (23:00 - 02:00)
        if (!(calendar.get(Calendar.HOUR_OF_DAY) >= 23 || calendar.get(Calendar.HOUR_OF_DAY) < 2)) {
            // Outside the window, the job is rescheduled as 281 and this run ends without a retry.
            JobsManager.scheduleJob(getApplicationContext(), 281);

            jobFinished(params, false);

        } else {
            // 1,200,000 ms is 20 minutes. No broadcast is sent if the last sync was more recent
            // than that.
            if ((System.currentTimeMillis() - PrefsStore.getInstance(this).getLastSyncTime()) < 1200000L)
                return false;
            Intent syncNotify = new Intent("com.lorvivel.android.ACTION_DATA_SYNC_REQUIRED");
            // The ordinal is sent, so reordering SyncSource changes the value receivers see.
            syncNotify.putExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", Consts.SyncSource.NightSyncJob.ordinal());
            getApplicationContext().sendBroadcast(syncNotify);
        }

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.logEvent(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.SYNC, getClass().getSimpleName(), "onStopJob()", null);

        return false;
    }


}
