/*
 * Performs the same location hand-off as LorvivelLocationHandler, but as a WorkManager job: it
 * reads the worker's input data as a map and passes it to LocationHandler.handleLocationUpdate2.
 */
package com.lorvivel.android.service.location;

import android.content.Context;
import android.support.annotation.NonNull;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.LocationHandler;

import java.util.Map;

public class LorvivelLocationWorker extends Worker {
    public LorvivelLocationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }


    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        Map sendInitiateParams = data.getKeyValueMap();
        // Empty input, or input without the location-change marker key, ends the job as failed
        // without calling LocationHandler.
        if (sendInitiateParams.size() == 0 || !sendInitiateParams.containsKey("com.lorvivel.android.location.ACTION_LOCATION_CHANGE")) {
            return Result.failure();
        }

        LocationHandler.handleLocationUpdate2(sendInitiateParams, getApplicationContext());

        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION, "LorvivelLocationWorker", "doWork()", "LorvivelLocationWorker completed work");
        // Success is reported once handleLocationUpdate2 returns; if it throws, the exception
        // propagates out of doWork instead.
        return Result.success();
    }
}
