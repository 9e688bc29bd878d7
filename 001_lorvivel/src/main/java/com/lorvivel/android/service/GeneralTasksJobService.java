package com.lorvivel.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

public class GeneralTasksJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Intent i = new Intent(this, CommandService.class);
        i.putExtra("com.lorvivel.android.EXTRA_COMMAND", 56);
        startService(i);
        // The work is handed to CommandService, so the job is reported finished at once.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {

        return false;
    }


}
