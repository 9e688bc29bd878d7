package com.lorvivel.android.coordinate;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.lorvivel.wtf.CoordinationManager;
import com.lorvivel.wtf.TaskExecutor;

/**
 * Job-scheduler entry point for coordination. The work runs on a TaskExecutor thread, not on the
 * main thread where job callbacks arrive.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class CoordinatorJob extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        TaskExecutor.getInstance().execute(getApplicationContext(), "CoordinatorJobServiceThread", new Runnable() {
            @Override
            public void run() {
                // A missing extra defaults to true, so a job scheduled without it starts new
                // coordination.
                boolean startNew = params.getExtras().getBoolean("com.lorvivel.COORDINATION_ACTION", true);

                CoordinationManager.coordinate(getApplicationContext(), startNew);
                CoordinatorJob.this.jobFinished(params, false);
            }
        });
        // True keeps the job open until the runnable calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // if a job needs to be rescheduled
        return false;
    }
}
