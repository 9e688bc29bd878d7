/*
 * This scheduled job makes the same two calls as the intent-service watchdog when it starts:
 * restartIfNecessary for LorvivelService, then restartLocationIfNecessary2 with CommandService.
 * Both run directly in onStartJob, after which the job is reported as done.
 */
package com.lorvivel.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.ServiceWatchdog;
import com.lorvivel.command.LocationRegistrationCommand;

/**
 * Restarts LorvivelService and its location collection when needed.
 */
public class ActivityLocationWatchdogJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.AR, this.getClass().getSimpleName(), "onStartJob()", null);
        ServiceWatchdog.restartIfNecessary(this, LorvivelService.class);
        LocationRegistrationCommand.restartLocationIfNecessary2(this, CommandService.class);
        // Returning false tells JobScheduler the work is already complete, so no later jobFinished
        // call is expected for this job.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {

        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.AR, this.getClass().getSimpleName(), "onStopJob()", null);
        // False asks the scheduler not to reschedule the job after it has been stopped.
        return false;
    }
}
