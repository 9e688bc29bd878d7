package com.lorvivel.android.service;

import android.content.Context;
import android.support.annotation.NonNull;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Map;

public class StateAlertWorker extends Worker {
    public StateAlertWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        Map<String, Object> inputMap = data.getKeyValueMap();
        // Empty input fails. Otherwise the map must use the same keys as the intent extras
        // showStateAlert reads.
        if (inputMap.isEmpty()) {
            return Result.failure();
        }

        StateAlertService.showStateAlert(getApplicationContext(), inputMap);

        return Result.success();
    }
}
