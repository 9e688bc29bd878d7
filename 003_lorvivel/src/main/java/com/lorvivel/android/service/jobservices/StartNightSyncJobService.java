/*
 * Handles a job that schedules the night data sync and schedules this start job again with a true
 * flag. It then ends itself with no reschedule. All of its work is synchronous, so onStartJob
 * returns false.
 */
package com.lorvivel.android.service.jobservices;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.lorvivel.android.service.JobServiceManager;
import com.lorvivel.android.utils.Logger;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class StartNightSyncJobService extends JobService {
    public StartNightSyncJobService() {
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Logger.log(this, Logger.Level.DEBUG, Logger.Category.JOB_SERVICE,
                Logger.Type.SYNC, getClass().getSimpleName(),"onStartJob()", null);
        JobServiceManager.scheduleNightSyncData(getApplicationContext());
        JobServiceManager.scheduleStartNightSync2(getApplicationContext(),true);
        // The job is ended here explicitly even though false is also returned below.
        jobFinished(jobParameters, false);

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
