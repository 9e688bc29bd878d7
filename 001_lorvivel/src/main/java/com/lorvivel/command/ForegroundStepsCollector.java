package com.lorvivel.command;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lorvivel.android.utils.Logger;

/**
 * In foreground mode the app stays alive, so each step counter report is kept and the finished
 * minutes are stored right away (saveSteps stores at most once a minute).
 */
public final class ForegroundStepsCollector extends StepsCollector implements SensorEventListener {

    public ForegroundStepsCollector(Context context) {
        super(context);
    }

    @Override
    public boolean start2() {
        SensorManager sensorManager = getSensorManager(context);
        if (sensorManager == null) {
            onError(1, "Step counter not available");
            return false;
        }

        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), SensorManager.SENSOR_DELAY_NORMAL);
        running = true;
        Logger.log(context, Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.SENSOR, "ForegroundStepsCollector", "start()", "Step listener registered");
        return true;
    }

    @Override
    public void stop2() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        running = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        BackgroundStepsCollector.storeStepsSinceBoot(context, (int) event.values[0]);
        saveSteps(context);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
