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
import com.lorvivel.wtf.AppStateUtils;
import com.lorvivel.wtf.AppInitializer;
import com.lorvivel.wtf.ConfigManager;
import com.lorvivel.android.database.DataCollectionUtils;
import com.lorvivel.wtf.DeviceStateLogger;
import com.lorvivel.wtf.DeviceStateSync;
import com.lorvivel.wtf.ScanController;
import com.lorvivel.wtf.SyncBundleCallback;
import com.lorvivel.wtf.SyncBundleRequest;
import com.lorvivel.wtf.SyncManager;

import java.util.UUID;

/**
 * This class serves to handle syncs initiated by the JobScheduler.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class SyncJobService extends JobService {

    /**
     * Returns true because the job finishes later, from the sync bundle callback on another
     * thread.
     */
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Logger.logEvent(getApplicationContext(), Logger.Level.INFO, Logger.Category.SERVICE, Logger.Type.SYNC, "SyncJobService", "onStartJob", null);

        ConfigManager configManager = ConfigManager.getInstance(getApplicationContext());
        long lastActivityCheckTime = configManager.getLastActivityCheckTime();
        // at least six hours since the last activity check
        boolean shouldCheckActivity = (System.currentTimeMillis() - lastActivityCheckTime >= 21600000L);
        // The activity check runs on the calling thread, before initialization and the scan
        // request.
        if (shouldCheckActivity) {
            DeviceStateSync.getInstance();
            DeviceStateSync.checkActivity(getApplicationContext());
        }

        AppInitializer.initialize(getApplicationContext());

        // The scan is requested before the background thread starts; 3 is passed as given.
        ScanController.startScan(getApplicationContext(), 3);

        // Device-state logging and the sync request run on this separate thread.
        new Thread() {
            @Override
            public void run() {
                // The interval is 3000000 ms (50 minutes), keyed by KEY_LOG_DEVICE_STATE.
                boolean shouldLogDeviceState = DataCollectionUtils.shouldPerformSync(getApplicationContext(), "KEY_LOG_DEVICE_STATE", 3000000L);
                Logger.logEvent(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.SYNC,
                        SyncJobService.this.getClass().getSimpleName(), "logDeviceStates()", "should log? " + shouldLogDeviceState);

                if (shouldLogDeviceState) {
                    boolean isOnline = AppStateUtils.isOnline(SyncJobService.this);
                    if (isOnline) {
                        DeviceStateLogger.logAllDeviceStates(SyncJobService.this);
                    } else {
                        // When offline, logging is handed to ForegroundService with the
                        // LOG_ALL_DEVICE_STATES action instead of running here.
                        Intent logDeviceStateIntent = new Intent(SyncJobService.this, ForegroundService.class);
                        logDeviceStateIntent.setAction("com.lorvivel.LOG_ALL_DEVICE_STATES");
                        SyncJobService.this.startService(logDeviceStateIntent);
                    }
                }

                // These four types are requested as one bundle, with a single completion callback.
                SyncType[] syncTypes = {SyncType.DEBUG_LOGS, SyncType.DEVICE_STATE, SyncType.GENERAL_COMMANDS,
                        SyncType.MONITORING};

                SyncBundleCallback callback = new SyncBundleCallback() {
                    @Override
                    public void onSyncBundleComplete(UUID bundleId) {
                        Logger.logEvent(getApplicationContext(), Logger.Level.INFO, Logger.Category.SYNC_MANAGER, Logger.Type.CALLBACK, "SyncJobService", "onStartJob",
                                "onSyncBundleComplete: " + bundleId);
                        // This is the only place the job finishes, with no reschedule; if it never
                        // fires, the job stays active until the system stops it.
                        jobFinished(jobParameters, false);
                    }
                };

                SyncBundleRequest bundleRequest = new SyncBundleRequest(false, callback, syncTypes);

                SyncManager.getInstance().requestSync(getApplicationContext(), SyncSource.ScheduledSync, bundleRequest);
            }
        }.start();

        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters jobParameters) {
        // Returning false means the job is not rescheduled if stopped before the bundle completes.
        return false;
    }
}
