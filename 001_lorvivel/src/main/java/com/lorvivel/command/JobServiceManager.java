package com.lorvivel.command;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.lorvivel.android.utils.Logger;

import java.util.HashMap;

/**
 * Maps job ids to the JobService running them so a job can be finished from outside its service.
 */
@TargetApi(21)
public final class JobServiceManager {
    private HashMap<Integer, JobService> jobServices = new HashMap<Integer, JobService>();
    
    /**
     * Returns true only when a service is registered for the id. The entry is removed, so a second
     * call returns false. Passing false to jobFinished asks for no reschedule.
     */
    public final boolean finishJob(final JobParameters jobParameters) {
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        }
        if (jobParameters == null) {
            return false;
        }
        final int jobId = jobParameters.getJobId();
        final JobService jobService = this.jobServices.get(jobId);
        if (jobService != null) {
            jobService.jobFinished(jobParameters, false);
            this.jobServices.remove(jobId);
            Logger.log(jobService, Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.DEFAULT, "JobServiceManager", "finishJob()", String.format("Job: %s JobId: %d", jobService.getClass().getSimpleName(), jobId));
            return true;
        }
        return false;
    }
}
