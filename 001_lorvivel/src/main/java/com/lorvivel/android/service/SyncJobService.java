package com.lorvivel.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.data.foreground.ForegroundService;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.command.DeviceStateMonitor;
import com.lorvivel.command.DeviceStateReporter;
import com.lorvivel.command.LocationRequestHelper;
import com.lorvivel.command.NetworkUtils;
import com.lorvivel.command.RequestIdCallback;
import com.lorvivel.command.SyncGroup;
import com.lorvivel.command.SyncManager;
import com.lorvivel.command.TimestampPrefs;
import com.lorvivel.command.UserSession;

import java.util.UUID;

/**
 * Periodic job that logs device states and then syncs the listed data types in one group.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class SyncJobService extends JobService {

    @Override
    public boolean onStartJob( final JobParameters jobParameters) {
        Logger.log(getApplicationContext(), Logger.Level.INFO, Logger.Category.SERVICE, Logger.Type.SYNC, "SyncJobService", "onStartJob", null);

        LocationRequestHelper.ensureLocationEnabled(getApplicationContext());

        if (NetworkUtils.isOreoAndSdkTarget26(this)) {
            if (!UserSession.getInstance(this).isAsForeground()) {
                DeviceStateMonitor.getInstance(this).checkState(3);
            }
        }

        new Thread() {
            @Override
            public void run() {
                // Device states are logged at most once per 50 minutes (3,000,000 ms).
                boolean shouldLog = TimestampPrefs.isStale(getApplicationContext(), "KEY_LOG_DEVICE_STATE", 50 * 60 * 1000L);
                Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.SYNC, SyncJobService.this.getClass().getSimpleName(), "logDeviceStates()", "should log? " + shouldLog);

                if (shouldLog) {
                    if (NetworkUtils.isOreoAndSdkTarget26(SyncJobService.this)) {
                        DeviceStateReporter.logDeviceState2(SyncJobService.this);
                    } else {
                        // Below the Oreo/target-26 case, logging is delegated to
                        // ForegroundService.
                        Intent logIntent = new Intent(SyncJobService.this, ForegroundService.class);
                        logIntent.setAction("com.lorvivel.LOG_ALL_DEVICE_STATES");
                        startService(logIntent);
                    }
                }

                // Same types as SyncSecondaryCollectionsIntentService plus MONITORING.
                SyncType[] syncTypes = new SyncType[]{SyncType.DEBUG_LOGS, SyncType.RAT_LOGS, SyncType.SENSORS, SyncType.DEVICE_STATE, SyncType.USER_NODES, SyncType.GENERAL_COMMANDS, SyncType.MONITORING};
                RequestIdCallback requestIdCallback = new RequestIdCallback() {
                    @Override
                    public void onRequestId(UUID requestId) {
                        Logger.log(getApplicationContext(), Logger.Level.INFO, Logger.Category.SYNC_MANAGER, Logger.Type.CALLBACK, SyncJobService.class.getSimpleName(), "onStartJob" , "onSyncBundleComplete: " + requestId);

                        // The job ends only when the group sync reports its request id.
                        jobFinished(jobParameters, false);
                    }

                };
                SyncGroup group = new SyncGroup(false, requestIdCallback, syncTypes);
                SyncManager.getInstance().startGroupSync(getApplicationContext(), SyncSource.ScheduledSync, group);
            }
        }.start();

        // true keeps the job alive while the thread works, until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
