/*
 * WorkManager worker that starts a combined remote-device scan when TimestampPrefs reports the
 * last scan time stale against a 15-minute window. doWork creates the collector with a completion
 * callback that calls onStopped, so onStopped runs both from that callback and when WorkManager
 * stops the work. Each time it runs, onStopped stops the keep-alive service where doWork started
 * it and writes KEY_LAST_SCAN_DATA, the key that doWork checks on its next run.
 */
package com.lorvivel.android.service;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.CombinedScanCollector;
import com.lorvivel.command.DeviceStateMonitor;
import com.lorvivel.command.LocationRequestHelper;
import com.lorvivel.command.NetworkUtils;
import com.lorvivel.command.SimpleCallback;
import com.lorvivel.command.TimestampPrefs;
import com.lorvivel.command.UserSession;
import com.lorvivel.wtf.ScanEventTracker;

public class ScanWork extends Worker {

    public ScanWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        LocationRequestHelper.ensureLocationEnabled(getApplicationContext());

        // Remote devices scanner; its stop callback runs onStopped()
        CombinedScanCollector remoteDeviceScanner = new CombinedScanCollector(getApplicationContext(), new SimpleCallback() {
            @Override
            public void onComplete() {
                ScanWork.this.onStopped();
            }
        });
        // A scan already in progress is only logged; the method still continues and calls start2
        // again if a scan is due.
        if (remoteDeviceScanner.isRunning()) {
            Logger.log(getApplicationContext(), Logger.Level.WARNING, Logger.Category.DATA, Logger.Type.SCAN, "ScanJobService", "onStartJob", "Remote devices scanning in process");
        }

        DeviceStateMonitor.getInstance(getApplicationContext()).checkState(3);


        // 900000 ms is 15 minutes; onStopped writes the timestamp under this same key.
        boolean shouldScan = TimestampPrefs.isStale(getApplicationContext(), "KEY_LAST_SCAN_DATA", 900000L);
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE,
                Logger.Type.SCAN, ScanWork.class.getSimpleName(), "onStartJob()",
                " shouldScan = " + shouldScan);
        // Tracked on every run, whether or not a scan is due.
        ScanEventTracker.trackEvent(getApplicationContext(),"SCAN");

        // Start the remote devices scan when it is due
        if (shouldScan) {
            // The keep-alive service is started only when isOreoAndSdkTarget26 is false, and
            // onStopped stops it under the same condition.
            if (!NetworkUtils.isOreoAndSdkTarget26(getApplicationContext())) {
                Intent keepAliveIntent = new Intent(getApplicationContext(), KeepAliveSyncIntentService.class);
                getApplicationContext().startService(keepAliveIntent);
            }

            remoteDeviceScanner.start2();
        }

        // Success is returned whether or not a scan was started; the scan's end is handled through
        // the callback, not through this result.
        return Result.success();
    }

    @Override
    public void onStopped() {
            if(!NetworkUtils.isOreoAndSdkTarget26(getApplicationContext())) {
                Intent keepAliveIntent = new Intent(getApplicationContext(), KeepAliveSyncIntentService.class);
                getApplicationContext().stopService(keepAliveIntent);
            }

            // Update the last scan data
            UserSession.getInstance(getApplicationContext()).setLongValue("KEY_LAST_SCAN_DATA", System.currentTimeMillis());
            Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE,
                    Logger.Type.SCAN, "ScanJobService", "onStopJob()", null);
    }
}
