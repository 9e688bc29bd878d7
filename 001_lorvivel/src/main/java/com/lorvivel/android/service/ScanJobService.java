package com.lorvivel.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.command.CombinedScanCollector;
import com.lorvivel.command.DataProviderRegistry;
import com.lorvivel.command.DeviceStateMonitor;
import com.lorvivel.command.LocationRequestHelper;
import com.lorvivel.command.NetworkUtils;
import com.lorvivel.command.SimpleCallback;
import com.lorvivel.command.StepsDataProvider;
import com.lorvivel.command.TimestampPrefs;
import com.lorvivel.command.UserSession;

/**
 * Starts a combined remote-device scan when the last scan time is stale, and reports completion
 * through jobFinished.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP) public class ScanJobService
		extends JobService {
	@Override public void onCreate() {
		super.onCreate();
	}

	@Override public boolean onStartJob(final JobParameters params) {
		LocationRequestHelper.ensureLocationEnabled(getApplicationContext());
		CombinedScanCollector collector = new CombinedScanCollector(getApplicationContext(), new SimpleCallback() {

			@Override
			public void onComplete() {
				// Passing false means the job is not rescheduled after a finished scan.
				jobFinished(params, false);
			}
		});

		if (collector.isRunning()) {
			Logger.log(getApplicationContext(), Logger.Level.WARNING, Logger.Category.DATA, Logger.Type.SCAN, ScanJobService.class.getSimpleName(),
					"onStartJob", "Remote devices scanning in process");
			// Returning false tells JobScheduler the job is done, so a scan already in progress is
			// not started twice.
			return false;
		}

		if (NetworkUtils.isOreoAndSdkTarget26(this) && UserSession.getInstance(this).isAsForeground() == false) {
			DeviceStateMonitor.getInstance(this).checkState(3);
		}

		// KEY_LAST_SCAN_DATA holds a System.currentTimeMillis() value written in onStopJob; 900000
		// ms is 15 minutes.
		boolean shouldScan = TimestampPrefs.isStale(getApplicationContext(), "KEY_LAST_SCAN_DATA", 900000L);

		Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.SCAN, getClass().getSimpleName(),
				"onStartJob()", " shouldScan = " + shouldScan);


		int requestSync = DataProviderRegistry.getInstance().requestSync(true, DataProvider.DataType.STEPS, null);
		if (requestSync != 0) {
			DataProviderRegistry.register(new StepsDataProvider(getApplicationContext()));
		}

		// check that only devices with Android level < 26
		if (shouldScan) {
			if (!NetworkUtils.isOreoAndSdkTarget26(getApplicationContext())) {
				Intent iKeepAlive = new Intent(this.getApplicationContext(), KeepAliveSyncIntentService.class);
				this.getApplicationContext().startService(iKeepAlive);
			}
			// If start2 returns true, the job stays active until the callback calls jobFinished.
			return collector.start2();
		}

		return false;
	}

	@Override public boolean onStopJob(JobParameters params) {
		if (!NetworkUtils.isOreoAndSdkTarget26(getApplicationContext())) {
			getApplicationContext().stopService(new Intent(getApplicationContext(), KeepAliveSyncIntentService.class));
		}

		// Stamping the time here starts a new staleness window even if the scan was cut short.
		// Returning false asks for no reschedule.
		UserSession.getInstance(getApplicationContext()).setLongValue("KEY_LAST_SCAN_DATA", System.currentTimeMillis());

		Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.SCAN, ScanJobService.class.getSimpleName(), "onStopJob()", null);

		return false;
	}

}
