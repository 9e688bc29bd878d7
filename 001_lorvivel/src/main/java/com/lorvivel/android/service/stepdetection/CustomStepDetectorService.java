/*
 * Counts steps by treating each shake reported by a ShakeDetector on the accelerometer as one
 * step, increments the inherited stepCount and broadcasts it. startDetection builds the detector
 * once, sets its threshold from the "sensors" preferences and registers it with the SensorManager.
 * stopDetection unregisters it, and the base class decides through isSensorAvailable and the
 * per-type preference whether startDetection runs.
 */
package com.lorvivel.android.service.stepdetection;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.ShakeDetector;
import com.lorvivel.command.ShakeListener;

public class CustomStepDetectorService extends StepDetectorService {

    private ShakeDetector stepListener;

    /**
     * Runs for each shake the detector reports, bumping the count by one and immediately
     * broadcasting the new total.
     */
    private ShakeListener stepCallback = new ShakeListener() {

        @Override
        public void onShake() {
            CustomStepDetectorService.this.stepCount++;
            broadcastStepCount();
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns this subclass's binder type, overriding the base StepDetectorBinder.
        return new CustomStepDetectorBinder();
    }

    @Override
    protected void startDetection() {
        // The detector and its callback are created only once, so repeated start intents do not
        // add the callback twice; the sensitivity is read only at that first creation.
        if (stepListener == null) {
            stepListener = new ShakeDetector();
            stepListener.listeners.add(stepCallback);
            // A missing "sensitivity" preference falls back to 10.0.
            stepListener.shakeThreshold = getSharedPreferences("sensors", Context.MODE_PRIVATE).getFloat("sensitivity", 10.0F);

        }

        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor shakeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        if (Build.VERSION.SDK_INT >= 19) {
            // From API 19, the fourth argument is a maximum report latency of 10000000 µs, which
            // lets the sensor batch events for up to 10 seconds.
            sensorManager.registerListener(stepListener, shakeSensor, SensorManager.SENSOR_DELAY_NORMAL, 10000000);
        } else {
            sensorManager.registerListener(stepListener, shakeSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SENSOR, this.getClass().getSimpleName(), "startStepsDetection()", null);
    }

    @Override
    protected void stopDetection() {
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorManager.unregisterListener(stepListener);
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SENSOR, this.getClass().getSimpleName(), "stopStepsDetection()", null);

    }

    @Override
    protected int getDetectorType() {
        return Sensor.TYPE_ACCELEROMETER;
    }

    @Override
    protected final boolean isSensorAvailable() {
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Availability means only that a default accelerometer exists; isSensorAvailable does not
        // check whether the detector is registered.
        return sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }


    public final class CustomStepDetectorBinder extends StepDetectorService.StepDetectorBinder {
    }
}
