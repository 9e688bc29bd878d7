/*
 * Job whose start and stop callbacks both return false, so it finishes at once, does no work and
 * never asks to be rescheduled.
 */
package com.lorvivel.android.service.jobservices;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class StopNightSyncJobService extends JobService {
    public StopNightSyncJobService() {
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
