package com.lorvivel.command;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lorvivel.android.utils.Logger;

/**
 * Keeps the step counter's value since boot in the steps preferences while the app runs in the
 * background; the per-minute steps are stored by saveSteps when another collector (activity or
 * location) wakes the app. The listener is process-wide, so it can be unregistered without the
 * collector that registered it.
 */
public final class BackgroundStepsCollector extends StepsCollector {

    private static final Object listenerLock = new Object();
    private static SensorEventListener stepListener;

    public BackgroundStepsCollector(Context context) {
        super(context);
    }

    @Override
    public boolean start2() {
        SensorManager sensorManager = getSensorManager(context);
        if (sensorManager == null) {
            onError(1, "Step counter not available");
            return false;
        }

        synchronized (listenerLock) {
            if (stepListener == null) {
                final Context appContext = context;
                stepListener = new SensorEventListener() {
                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        storeStepsSinceBoot(appContext, (int) event.values[0]);
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    }
                };
                // Reports may be batched by the sensor hub for up to five minutes.
                Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
                sensorManager.registerListener(stepListener, sensor, SensorManager.SENSOR_DELAY_NORMAL, 5 * 60 * 1000000);
            }
        }

        running = true;
        Logger.log(context, Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.SENSOR, "BackgroundStepsCollector", "start()", "Step listener registered");
        return true;
    }

    @Override
    public void stop2() {
        unregisterStepListener(context);
        running = false;
    }

    public static void unregisterStepListener(Context context) {
        synchronized (listenerLock) {
            if (stepListener != null) {
                SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null) {
                    sensorManager.unregisterListener(stepListener);
                }
                stepListener = null;
                Logger.log(context, Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.SENSOR, "BackgroundStepsCollector", "unregisterStepListener()", "Step listener unregistered");
            }
        }
    }

    static void storeStepsSinceBoot(Context context, int stepsSinceBoot) {
        context.getSharedPreferences("com.lorvivel.steps_prefs", Context.MODE_PRIVATE).edit()
                .putInt("KEY_STEPS_SINCE_BOOT", stepsSinceBoot).apply();
    }
}
