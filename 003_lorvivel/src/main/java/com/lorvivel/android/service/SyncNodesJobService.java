/*
 * Job service that hands node updating to UpdateNodesInBackgroundIntentService and reports itself
 * done at once.
 */
package com.lorvivel.android.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import com.lorvivel.android.utils.Logger;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SyncNodesJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.SYNC, getClass().getSimpleName(), "onStartJob()",
                null);
        startService(new Intent(SyncNodesJobService.this, UpdateNodesInBackgroundIntentService.class));
        // False tells the scheduler the job is finished, since the real work continues in the
        // intent service it started.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.SYNC, getClass().getSimpleName(), "onStopJob()",
                null);
        // False asks for no reschedule if the system stops the job.
        return false;
    }
}
