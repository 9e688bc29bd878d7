package com.lorvivel.android.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

/**
 * Hands off to the upload service and reports the job finished at once, so it is never rescheduled
 * as unfinished.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SendLogJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        startService(new Intent(this, SendLogIntentService.class));
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
