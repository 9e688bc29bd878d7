/*
 * Serves as the base for services that count steps and broadcast the running total within the app.
 * processIntent checks sensor availability and a per-detector enable flag, then calls the
 * subclass's startDetection, or broadcasts SENSOR_NOT_AVAILABLE otherwise. Subclasses increment
 * stepCount and call broadcastStepCount, which tags each broadcast with getDetectorType.
 */
package com.lorvivel.android.service.stepdetection;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.lorvivel.android.service.BaseService;

/**
 * A base step detector service.
 * This service detects steps and broadcast the number of steps to all relevant clients
 */
public abstract class StepDetectorService extends BaseService {

    /**
     * Package-private so that subclasses in this package can increment it directly; onCreate
     * resets it, so every new service instance counts from zero.
     */
    int stepCount = 0;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new StepDetectorBinder();
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        stepCount = 0;
    }

    final void broadcastStepCount() {
        Intent intent = new Intent("com.steps.STEPS_CHANGED");
        intent.putExtra("step_detector_type", getDetectorType());
        intent.putExtra("num_of_steps", stepCount);
        intent.setPackage(getPackageName());
        // setPackage limits delivery to receivers inside this app.
        sendBroadcast(intent);
    }

    @Override
    protected final void processIntent(Intent intent) {
        if (isSensorAvailable()) {
            int detectorType = getDetectorType();
            // The preference key is "sensor" followed by the detector type. For example, type 2
            // reads "sensor2", and a missing key counts as enabled.
            boolean enabled = getSharedPreferences("sensors", MODE_PRIVATE).getBoolean("sensor" + detectorType, true);
            if (enabled) {
                startDetection();
            }
        } else {
            // sensor not available, notify clients about it
            Intent broadcastIntent = new Intent("com.steps.SENSOR_NOT_AVAILABLE");
            broadcastIntent.putExtra("step_detector_type", getDetectorType());
            broadcastIntent.setPackage(getPackageName());
            sendBroadcast(broadcastIntent);
        }
    }

    protected abstract void startDetection();

    protected abstract void stopDetection();

    protected abstract int getDetectorType();

    protected abstract boolean isSensorAvailable();

    public class StepDetectorBinder extends Binder{}
}
