package com.lorvivel.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.wtf.AppInitializer;
import com.lorvivel.wtf.AppStateUtils;
import com.lorvivel.wtf.ConfigManager;
import com.lorvivel.android.database.DataCollectionUtils;
import com.lorvivel.wtf.DataCollector;
import com.lorvivel.wtf.ScanController;
import com.lorvivel.wtf.ScanEventTracker;
import com.lorvivel.wtf.ScanListener;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ScanJobService extends JobService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        AppInitializer.init(getApplicationContext());

        DataCollector dataCollector = new DataCollector(getApplicationContext(), new ScanListener() {
            @Override
            public void onScanFinished() {
                jobFinished(params, false);

            }
        });

        // A scan already in progress makes this job end at once without scanning.
        if (dataCollector.isScanning()) {
            Logger.log(getApplicationContext(), Logger.Level.WARNING, Logger.Category.DATA, Logger.Type.SCAN,
                    "ScanJobService", "onStartJob", "Remote devices scanning in process");
            return false;
        }

        ScanController.setScanState(getApplicationContext(), 3);

        // shouldScan checks against the timestamp stored under KEY_LAST_SCAN_DATA, which onStopJob
        // writes.
        boolean shouldScan = DataCollectionUtils.shouldScan(getApplicationContext(),
                "KEY_LAST_SCAN_DATA", 900000L);
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE,
                Logger.Type.SCAN, getClass().getSimpleName(), "onStartJob()", " shouldScan = " + shouldScan);

        ScanEventTracker.trackEvent(this, "SCAN");

        if (shouldScan) {
            if (!AppStateUtils.isAppInForeground(getApplicationContext())) {
                // While the app is in the background, KeepAliveSyncIntentService runs during the
                // scan. onStopJob stops it under the same condition.
                Intent intent = new Intent(getApplicationContext(), KeepAliveSyncIntentService.class);
                getApplicationContext().startService(intent);
            }

            // start()'s result becomes the job's "still working" flag. The listener's
            // onScanFinished later calls jobFinished.
            return dataCollector.start();
        }

        // return false when not using a thread and finished working with the params
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // return true or false according to if you need to reschedule your job
        if (!AppStateUtils.isAppInForeground(getApplicationContext())) {
            getApplicationContext().stopService(new Intent(getApplicationContext(), KeepAliveSyncIntentService.class));
        }

        // The last-scan time is written only when the system stops the job, not when
        // onScanFinished ends it.
        ConfigManager.getInstance(getApplicationContext()).putLong("KEY_LAST_SCAN_DATA", System.currentTimeMillis());

        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE,
                Logger.Type.SCAN, "ScanJobService", "onStopJob()", null);

        return false;
    }
}
