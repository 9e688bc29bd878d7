package com.lorvivel.core.data;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lorvivel.android.service.KeepAliveSyncIntentService;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.command.CombinedScanCollector;
import com.lorvivel.command.DataProviderRegistry;
import com.lorvivel.command.LocationRequestHelper;
import com.lorvivel.command.NetworkUtils;
import com.lorvivel.command.StepsDataProvider;
import com.lorvivel.command.TimestampPrefs;

/**
 * Starts a combined scan at most once per 15 minutes and makes sure a steps provider is
 * registered.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ScanWorker extends Worker{
    public ScanWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }


    @NonNull
    @Override
    public Result doWork() {

        boolean shouldScan;

        LocationRequestHelper.ensureLocationEnabled(getApplicationContext());

        CombinedScanCollector scanCollector = new CombinedScanCollector(getApplicationContext(),null);
        // An overlapping run returns FAILURE before touching the last-scan check or provider
        // registration.
        if (scanCollector.isRunning()) {
            Logger.log(getApplicationContext(), Logger.Level.WARNING, Logger.Category.DATA, Logger.Type.SCAN, ScanWorker.class.getSimpleName(), "doWork", "Remote devices scanning already in process");

            return Result.failure();
        }

        // Scan only if the last scan is older than 15 minutes
        shouldScan = TimestampPrefs.isStale(getApplicationContext(), "KEY_LAST_SCAN_DATA", 900000L);

        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.SCAN, this.getClass().getSimpleName(), "onStartJob()", " shouldScan = " + shouldScan);

        // A nonzero result is taken to mean no steps provider is available yet, so one is
        // registered.
        if (DataProviderRegistry.getInstance().requestSync(true, DataProvider.DataType.STEPS, null) != 0) {
            DataProviderRegistry.register(new StepsDataProvider(getApplicationContext()));
        }

        if(shouldScan)
        {
            // On Android 8 with target SDK 26 or higher, startService from the background throws,
            // so the keep-alive service is skipped there.
            if (!NetworkUtils.isOreoAndSdkTarget26(getApplicationContext()))
            {
                Intent keepAliveIntent = new Intent(getApplicationContext(), KeepAliveSyncIntentService.class);
                getApplicationContext().startService(keepAliveIntent);
            }
            scanCollector.start2();
            return Result.success();
        }
        else
        {
            // "Scan not due" returns the same FAILURE as the overlap case.
            return Result.failure();
        }
    }

}
