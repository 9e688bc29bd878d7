package com.lorvivel.command;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Hands a piece of background work to the component that may run it: before Android O the
 * IntentService is started with the extras; from O on, where background services may not be
 * started, the matching Worker is enqueued with the extras as its input data.
 */
public final class CommandLauncher {

    public static void startCommand(Context context, Class<? extends Service> serviceClass,
                                    Class<? extends ListenableWorker> workerClass, Bundle extras) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent intent = new Intent(context, serviceClass);
            intent.putExtras(extras);
            context.startService(intent);
        } else {
            Data data = new Data.Builder().putAll(bundleToMap(extras)).build();
            WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(workerClass).setInputData(data).build());
        }
    }

    /**
     * The extras as a map; null values are left out. WorkManager Data holds no sets, so a set of
     * strings (UpdateLabelsCommand's labels) goes in as a String[], which CommandWorker turns back
     * into a HashSet.
     */
    public static Map<String, Object> bundleToMap(Bundle extras) {
        Map<String, Object> map = new HashMap<>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value != null) {
                    map.put(key, value instanceof HashSet ? ((HashSet<?>) value).toArray(new String[0]) : value);
                }
            }
        }
        return map;
    }
}
