package com.lorvivel.android.service;

import android.support.annotation.NonNull;

import androidx.work.Data;
import androidx.work.Worker;

import java.util.Map;

public class StateAlertWorker extends Worker {
    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        Map<String, Object> inputMap = data.getKeyValueMap();
        // Empty input fails. Otherwise the map must use the same keys as the intent extras
        // showStateAlert reads.
        if (inputMap.isEmpty()) {
            return Result.FAILURE;
        }

        StateAlertService.showStateAlert(getApplicationContext(), inputMap);

        return Result.SUCCESS;
    }
}
