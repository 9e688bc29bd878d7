/*
 * Checks whether any data collection service of this app is running and, when none is, restarts
 * collection through ServiceScheduler.startCoordinator. areServicesActive scans running services
 * of the app's own package, skips those whose short class names end with the listed suffixes, and
 * counts the rest. All work happens synchronously inside onStartJob.
 */
package com.lorvivel.android.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import com.lorvivel.core.FileLogger;
import com.lorvivel.core.ServiceScheduler;

import java.util.List;

@TargetApi(21)
public class KeepAliveSyncJobService extends JobService {

	@Override
	public boolean onStartJob(JobParameters jobParameters) {
		FileLogger logger = FileLogger.getInstance(getApplicationContext());

		// Logged as the raw integer; it does not affect the check.
		int appEnabledState = getPackageManager().getApplicationEnabledSetting(getPackageName());
		logger.logMessage("KeepAlive", "App enabled status: " + appEnabledState);

		logger.logMessage("KeepAlive", "Checking data collection services state");
		if (!areServicesActive()) {
			logger.logMessage("KeepAlive", "Services are down. restarting data collection...");
			ServiceScheduler.getInstance().startCoordinator(getApplicationContext());
			logger.logMessage("KeepAlive", "Data collection services restarted");
		}
		else {
			logger.logMessage("KeepAlive", "Services are active");
		}

		// false tells JobScheduler the work is already done, so no jobFinished call follows.
		return false;
	}

	private boolean areServicesActive() {

		// Example: with only DeviceStateMonitorService and this job running, the job is skipped
		// and the count is 1, so collection counts as active.
		int activeLorvivelServices = 0;
		try {
			ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			// Integer.MAX_VALUE lifts the cap on how many entries come back.
			List<ActivityManager.RunningServiceInfo> serviceInfoList = activityManager.getRunningServices(Integer.MAX_VALUE);
			if (serviceInfoList != null && serviceInfoList.size() > 0) {
				for (ActivityManager.RunningServiceInfo serviceInfo: serviceInfoList) {
					if (serviceInfo.service.getPackageName().equals(getPackageName())) {
						// These services do not count as data collection, and this job is one of
						// them. The suffix "LorvivelService" also matches "WeaveLorvivelService".
						if (serviceInfo.service.getShortClassName().endsWith("LorvivelService") ||
								serviceInfo.service.getShortClassName().endsWith("WeaveLorvivelService") ||
								serviceInfo.service.getShortClassName().endsWith("KeepAliveSyncJobService") ||
								serviceInfo.service.getShortClassName().endsWith("SendLogJobService") ||
								serviceInfo.service.getShortClassName().endsWith("SendLogIntentService") ||
								serviceInfo.service.getShortClassName().endsWith("LorvivelCoordinator") ||
								serviceInfo.service.getShortClassName().endsWith("DataSyncJobService")) {
							FileLogger.getInstance(getApplicationContext()).logMessage("KeepAlive", "Ignoring service for keep alive check: " + serviceInfo.service.getShortClassName());
							continue;
						}
						FileLogger.getInstance(getApplicationContext()).logMessage("KeepAlive", "Active Lorvivel service: " + serviceInfo.service.getShortClassName());
						++activeLorvivelServices;
					}
				}
			} else {
				// An empty or null list, or any exception below, returns false, which makes
				// onStartJob restart collection.
				FileLogger.getInstance(getApplicationContext()).logMessage("KeepAlive", "Failed monitoring active services. No services found");
				return false;
			}
		} catch (Exception e) {
			FileLogger.getInstance(getApplicationContext()).logWithTrace("KeepAlive", "Failed monitoring active services", e);
			return false;
		}
		return activeLorvivelServices > 0;
	}

	@Override
	public boolean onStopJob(JobParameters jobParameters) {
		// false asks JobScheduler not to reschedule the job when it is stopped early.
		return false;
	}
}
