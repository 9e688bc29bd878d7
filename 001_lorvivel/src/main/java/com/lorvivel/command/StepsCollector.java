package com.lorvivel.command;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.os.Build;

import com.lorvivel.android.utils.Logger;

public class StepsCollector extends BaseCollector {
    protected Context context;

    public StepsCollector(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean start2() {
        return false;


    }

    @Override
    public void stop2() {

    }

    @Override
    public final void onFinished() {
        super.onFinished();
        Logger.log(context, Logger.Level.VERBOSE, Logger.Category.DATA, Logger.Type.SCAN, "StepsCollector", "onDataCollected",
                "Scan completed successfully");
    }

    @Override
    public final void onError(int i, String s) {
        super.onError(i, s);
        Logger.log(context, Logger.Level.ERROR, Logger.Category.DATA, Logger.Type.SCAN, "StepsCollector", "onDataCollectionFailed", "code: " + i + " error: " + s);
    }

    @SuppressLint("ApplySharedPref")
    public static void saveSteps(Context context) {
        context = context.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("com.lorvivel.steps_prefs", Context.MODE_PRIVATE);

        long now = System.currentTimeMillis();
        long last = prefs.getLong("KEY_LAST_STEPS_STORING_TIME", 0);
        if (now - last < 60000L) {
            return;
        }

        int stepsCount = prefs.getInt("KEY_STEPS_SINCE_BOOT", 0);

        // With no stored counter, the default equals the current count, so the first call only
        // stores a baseline and logs nothing.
        int prevStepsCount = prefs.getInt("KEY_LAST_STEPS_COUNTER_STORED", stepsCount);


        int steps = stepsCount - prevStepsCount;

        //save current value
        prefs.edit().putInt("KEY_LAST_STEPS_COUNTER_STORED", stepsCount).commit();

        // The counter is saved above before this check, so a reset or a zero baseline starts fresh
        // next time without logging a negative delta.
        if (prevStepsCount == 0 || steps <= 0)
            return;

        prefs.edit().putLong("KEY_LAST_STEPS_STORING_TIME", now).commit();
        now = roundToMinute(now);
        StepsLoggingTable.getInstance().logSteps(context, now, steps, 0);
        WakeupTriggers.getInstance().onStepsReached(context, steps);

        if (last == 0) {
            // With no earlier save, the reported span is taken to start one minute before now.
            last = now - 60000L;
        }
        RatatouilleTracker.getInstance(context.getApplicationContext()).updateMobileStepsChannelData2(roundToMinute(last), now, steps);
    }

    private static long roundToMinute(long timestamp) {
        // Truncates to the minute; for example, 125000 ms becomes 120000.
        return (timestamp / (60 * 1000) * (60 * 1000));
    }

    /**
     * Returns null below KitKat or when the device lacks a step counter, so callers must check for
     * null.
     */
    protected static SensorManager getSensorManager(Context context) {

        SensorManager sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                PackageManager packageManager = context.getPackageManager();

                if (packageManager.hasSystemFeature(
                        PackageManager.FEATURE_SENSOR_STEP_COUNTER)) {
                    return sensorManager;
                }
            }

        }

        return null;
    }
}
