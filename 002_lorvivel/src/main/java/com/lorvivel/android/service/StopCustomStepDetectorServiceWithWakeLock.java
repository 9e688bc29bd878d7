package com.lorvivel.android.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import com.lorvivel.core.FileLogger;
import com.lorvivel.core.ServiceScheduler;

/**
 * JobService that asks the step detection service to stop the custom step detector
 * and restart the Android step detector.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class StopCustomStepDetectorServiceWithWakeLock extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        FileLogger.getInstance(this).logMessage("Steps", this.getClass().getSimpleName() + " onStartJob");
        // Handled by stopCustomReceiver in StepDetectionService, which switches back to the
        // Android step detector.
        sendBroadcast(new Intent("com.steps.ACTION_STOP_STEP_CUSTOM_START_ANDROID"));
        // Job 555 is cancelled so it does not fire again; false means no work is left running.
        ServiceScheduler.getInstance().cancelJob(this, 555, null);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
