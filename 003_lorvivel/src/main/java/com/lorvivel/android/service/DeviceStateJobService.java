/*
 * This job hands a full device-state snapshot to DeviceStateMonitorService. It starts that service
 * with the LOG_ALL_DEVICE_STATES action and the job's parameters, and registers the job id with
 * the service manager. If the scheduler stops the job, it stops the service.
 */
package com.lorvivel.android.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.LorvivelManager;

@TargetApi(21)
public class DeviceStateJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Logger.log(this.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.DEFAULT, this.getClass().getSimpleName(), "onStartJob()", null);

        // launch device state service
        Intent launchService = new Intent(this, DeviceStateMonitorService.class);
        // BaseService reads this extra back so the job can later be finished through finishJob.
        launchService.putExtra("job_parameters", jobParameters);
        launchService.setAction("com.lorvivel.LOG_ALL_DEVICE_STATES");
        startService(launchService);
        LorvivelManager.getInstance().getServiceManager().addJob2(jobParameters.getJobId(), this);
        // The job is reported done at once, while the snapshot itself runs on the started
        // service's background thread.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {

        Logger.log(this.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.DEFAULT, this.getClass().getSimpleName(), "onStopJob()", null);
        stopService(new Intent(this, DeviceStateMonitorService.class));
        return false;
    }
}
