package com.lorvivel.android.service;

import android.support.annotation.NonNull;

import androidx.work.Data;
import androidx.work.Worker;

import java.util.Map;

public class RunningModeWorker extends Worker {
    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        Map<String, Object> inputMap = data.getKeyValueMap();

        // Missing input fails the work instead of defaulting to stop. The key is the one
        // scheduleRunningMode writes.
        if (!inputMap.containsKey(RunningModeService.EXTRA_RUNNING_MODE)) {
            return Result.FAILURE;
        }

        boolean isRunning = (boolean) inputMap.get(RunningModeService.EXTRA_RUNNING_MODE);

        RunningModeService.applyRunningMode(getApplicationContext(), isRunning);

        return Result.SUCCESS;
    }
}
