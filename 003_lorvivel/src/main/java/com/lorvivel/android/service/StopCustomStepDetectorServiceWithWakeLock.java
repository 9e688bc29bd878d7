/*
 * Job service that, when run, broadcasts the action that makes StepDetectionService drop custom
 * step detection and return to the sensor, then cancels job 555 through LorvivelManager. Both
 * callbacks return false: the work ends inside onStartJob, and a stopped job asks for no retry.
 */
package com.lorvivel.android.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.LorvivelManager;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class StopCustomStepDetectorServiceWithWakeLock extends JobService {
	
	@Override
	public boolean onStartJob(JobParameters params) {
		Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.DEFAULT, getClass().getSimpleName(), "onStartJob()",
				null);
	    sendBroadcast(new Intent("com.steps.ACTION_STOP_STEP_CUSTOM_START_ANDROID"));
		LorvivelManager.getInstance().cancelJob(this, 555, null);
	    return false;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.DEFAULT, getClass().getSimpleName(), "onStopJob()",
				null);
		return false;
	}

}
