/*
 * Job service whose start and stop callbacks only log a debug entry and do no work.
 */
package com.lorvivel.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.lorvivel.android.utils.Logger;

public class ActivityLocationWatchdogJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.AR, getClass().getSimpleName(), "onStartJob()", null);
        // Returning false tells the scheduler the job is already done, so no jobFinished call
        // follows.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.AR, getClass().getSimpleName(), "onStopJob()", null);
        // False asks the scheduler not to reschedule the stopped job.
        return false;
    }

}
