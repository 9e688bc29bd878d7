package com.lorvivel.android.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.TaskController;

/**
 * Job that switches step counting back from the custom pedometer to the platform detector, through
 * the broadcast StepDetectionService listens for.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class StopCustomStepDetectorServiceWithWakeLock extends JobService {

	@Override
	public boolean onStartJob(JobParameters params) {
		Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.DEFAULT, this.getClass().getSimpleName(), "onStartJob()", null);
		sendBroadcast(new Intent("com.steps.ACTION_STOP_STEP_CUSTOM_START_ANDROID"));
		TaskController.getInstance().cancelTask(this, 802160640, null);
		// All work above is synchronous, so the job is finished on return.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.DEFAULT, this.getClass().getSimpleName(), "onStopJob()", null);
		// false: an interrupted run is not rescheduled.
		return false;
	}

}
