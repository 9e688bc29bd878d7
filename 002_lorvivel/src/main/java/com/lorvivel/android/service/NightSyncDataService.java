package com.lorvivel.android.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.lorvivel.core.FileLogger;
import com.lorvivel.core.ServiceScheduler;

import java.util.Random;

/**
 * Starts or stops the periodic night job. When the NIGHT_SYNC_START extra is missing, the request
 * counts as a start.
 */
public class NightSyncDataService extends Service {
    private JobScheduler jobScheduler;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // JobScheduler exists from Lollipop on. Older devices, and null intents from sticky
        // restarts, do nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            return START_STICKY;
        }

        if (intent == null)
            return START_STICKY;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            jobScheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (intent.getBooleanExtra("NIGHT_SYNC_START", true)) {
                ComponentName mServiceComponent = new ComponentName(getApplicationContext(), NightSyncDataJobService.class);
                // The fixed job id 281 means each new schedule replaces the previous night job
                // instead of adding a second one.
                JobInfo.Builder builder = new JobInfo.Builder(281, mServiceComponent);

                // Persisted jobs survive a reboot, which requires the RECEIVE_BOOT_COMPLETED
                // permission.
                builder.setPersisted(true);
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
                // nextInt(59) yields 0 to 58 seconds, so the period is 1,200,000 to 1,258,000 ms.
                Random random = new Random();
                //schedule the night job every ~20 minutes, plus a random offset of under a minute
                builder.setPeriodic(20 * 60 * 1000 + random.nextInt(59) * 1000);

                jobScheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
                jobScheduler.schedule(builder.build());
            } else if (jobScheduler != null) {
                if (getPendingJobCount() == 0) {
                    FileLogger.getInstance(getApplicationContext()).logMessage("Info", "No jobs to cancel, this is when the night job is created");
                } else {
                    jobScheduler.cancelAll();
                    FileLogger.getInstance(getApplicationContext()).logMessage("Info", "Canceled all jobs. Currently there are " + getPendingJobCount() + " pending job.");
                    // After all jobs are cancelled, night sync is cancelled and scheduled again
                    // through the scheduler.
                    ServiceScheduler.getInstance().cancelNightSync(getApplicationContext());
                    ServiceScheduler.getInstance().scheduleNightSync(getApplicationContext());
                }
            }
        }
        return START_STICKY;
    }

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    private int getPendingJobCount() {
        return (jobScheduler == null) || (jobScheduler.getAllPendingJobs() == null) || (jobScheduler.getAllPendingJobs().isEmpty()) ? 0 : jobScheduler.getAllPendingJobs().size();
    }

}
