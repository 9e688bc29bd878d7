/*
 * Counts steps from the default accelerometer. startDetection registers a StepSensorListener with
 * the SensorManager. Each step that listener detects calls stepCallback, which calls
 * incrementSteps in the base service, and that broadcasts the new total. stopDetection unregisters
 * the same listener instance. The detector type is 1, which selects the preference key and the
 * broadcast extra.
 */
package com.lorvivel.android.service.stepdetection;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.lorvivel.core.FileLogger;

public class CustomStepDetectorService extends StepDetectorService {


    private  StepListener stepCallback = new StepListener() {
        @Override
        public void onStep() {
            incrementSteps();
        }
    };

    private StepSensorListener stepListener;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        CustomLocalBinder binder = new CustomLocalBinder();

        return binder;
    }

    @Override
    protected void startDetection() {
        // The listener is created only once per service instance, so it keeps its peak history
        // across restarts, and the sensitivity preference is read only at that first creation.
        if(stepListener == null) {
            stepListener = new StepSensorListener();
            stepListener.addListener(stepCallback);
            stepListener.setThreshold(SensorPreferences.getSensitivity(this));
        }

        SensorManager mgr = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor sensor = mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, the batching overload allows events to be held back for up to
            // 10,000,000 µs, which is 10 s, before delivery.
            mgr.registerListener(stepListener, sensor, SensorManager.SENSOR_DELAY_NORMAL, 10000000); // maximum report latency, in microseconds
        } else {
            mgr.registerListener(stepListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        FileLogger.getInstance(this).logMessage("Steps", this.getClass().getSimpleName() + " startStepsDetection");
    }

    @Override
    protected void stopDetection() {
        SensorManager mgr = (SensorManager) getSystemService(SENSOR_SERVICE);
        mgr.unregisterListener(stepListener);
        FileLogger.getInstance(this).logMessage("Steps", this.getClass().getSimpleName() + " stopStepsDetection");
    }

    @Override
    protected int getDetectorType() {
        // Type 1 selects the preference key "sensor1" and tags broadcasts from this detector.
        return 1;
    }

    @Override
    protected boolean isSensorAvailable() {
        // Only the default accelerometer is checked, because that is the sensor startDetection
        // registers.
        SensorManager mgr = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accelerometerSensor = mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        return accelerometerSensor != null;
    }

    @Override
    protected void onStepsChanged() {
    }

    public class CustomLocalBinder extends LocalBinder {
    }
}
