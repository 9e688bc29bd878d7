package com.lorvivel.android.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SyncNodesJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        // Hands off to UpdateNodesInBackgroundIntentService, which starts LorvivelService with
        // command 3. False means nothing is left running.
        startService(new Intent(this, UpdateNodesInBackgroundIntentService.class));
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
