package com.lorvivel.android.service;

import android.content.Context;
import android.support.annotation.NonNull;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Map;

public class RunningModeWorker extends Worker {
    public RunningModeWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        Map<String, Object> inputMap = data.getKeyValueMap();

        // Missing input fails the work instead of defaulting to stop. The key is the one
        // scheduleRunningMode writes.
        if (!inputMap.containsKey(RunningModeService.EXTRA_RUNNING_MODE)) {
            return Result.failure();
        }

        boolean isRunning = (boolean) inputMap.get(RunningModeService.EXTRA_RUNNING_MODE);

        RunningModeService.applyRunningMode(getApplicationContext(), isRunning);

        return Result.success();
    }
}
