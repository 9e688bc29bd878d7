package com.lorvivel.android.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.lorvivel.android.database.DataCollectionUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.LorvivelManager;

/**
 * Job-based path for the visible access point scan, with the same five-minute interval check as
 * the intent service.
 */
@TargetApi(21)
public class ScanVisibleAccessPointJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        boolean shouldScan = DataCollectionUtils.isSyncIntervalElapsed(ScanVisibleAccessPointJobService.this, "KEY_LAST_WIFI_SCAN", 300000L);
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.SCAN, this.getClass().getSimpleName(), "onStartJob()", "shouldScan = " + shouldScan);
        if (shouldScan) {
            Intent intent = LorvivelManager.getInstance().getVisibleAccessPointsIntent(this);
            // The job parameters travel with the scan intent, and the job is registered with the
            // service manager. Returning true keeps the job open until jobFinished is called for
            // it.
            intent.putExtra("job_parameters", params);
            startService(intent);
            LorvivelManager.getInstance().getServiceManager().addJob2(params.getJobId(), this);
            return true;
        }
        // False ends the job at once when the interval has not elapsed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.SCAN, this.getClass().getSimpleName(), "onStopJob()", null);
        stopService(LorvivelManager.getInstance().getVisibleAccessPointsIntent(this));
        // Stops the scan service and asks the scheduler not to reschedule.
        return false;
    }
}
