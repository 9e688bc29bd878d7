/*
 * Rebuilds an Intent from a WorkManager job's input data and runs it through
 * CommandService.handleWork, so commands can run as work requests as well as service intents. Each
 * input key becomes an extra of the same name and matching type.
 */
package com.lorvivel.android.service;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

public class CommandWorker extends Worker {
    public CommandWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }


    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        Context applicationContext = getApplicationContext();

        Intent intent = new Intent();
        Map<String, Object> params;
        // Null or empty input still reaches handleWork, with an intent that has no extras.
        if (data != null && (params = data.getKeyValueMap()) != null && !params.isEmpty()) {
            for (String name : params.keySet()) {
                if (name != null && params.get(name) != null) {
                    Object value = params.get(name);
                    if (value != null) {
                        // Types are matched by exact class, so a value of any class not listed
                        // below is silently dropped.
                        Class valueClass = value.getClass();
                        if (String.class == valueClass) {
                            intent.putExtra(name, (String) value);
                        } else if (Boolean.class == valueClass) {
                            // The casts unbox the wrapper so the primitive putExtra overload is
                            // chosen.
                            intent.putExtra(name, (boolean) value);
                        } else if (Integer.class == valueClass) {
                            intent.putExtra(name, (int) value);
                        } else if (Double.class == valueClass) {
                            intent.putExtra(name, (double) value);
                        } else if (Long.class == valueClass) {
                            intent.putExtra(name, (long) value);
                        } else if (boolean[].class == valueClass) {
                            intent.putExtra(name, (boolean[]) value);
                        } else if (String[].class == valueClass) {
                            // The commands read no String[] extra: it is a set CommandLauncher sent as an array.
                            intent.putExtra(name, new HashSet<>(Arrays.asList((String[]) value)));
                        } else if (int[].class == valueClass) {
                            intent.putExtra(name, (int[]) value);
                        } else if (double[].class == valueClass) {
                            intent.putExtra(name, (double[]) value);
                        } else if (long[].class == valueClass) {
                            intent.putExtra(name, (long[]) value);
                        }
                    }
                }
            }
        }
        // handleWork catches and logs its own failures, so the work always reports success and
        // WorkManager does not retry it.
        CommandService.handleWork(applicationContext, intent);
        return Result.success();
    }
}
