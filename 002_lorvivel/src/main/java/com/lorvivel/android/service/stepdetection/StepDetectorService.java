/*
 * Base service for step detectors. Subclasses supply the sensor check, the enable key and
 * start/stop; the base keeps the step count and sends the broadcasts. The count is per instance
 * and reset in onCreate, so the "num_of_steps" extra is the total since this service instance was
 * created. onCreate and onStartCommand are final, so subclasses cannot skip the reset or the
 * availability check.
 */
package com.lorvivel.android.service.stepdetection;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

public abstract class StepDetectorService extends Service {
    private int stepCount = 0;
    public final void onCreate() {
        super.onCreate();
        stepCount = 0;
    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }


    public final int onStartCommand(Intent intent, int flags, int startId) {
        // When the sensor is present but its type is disabled in SensorPreferences, nothing starts
        // and no broadcast is sent; only a missing sensor triggers the unavailable broadcast.
        if (isSensorAvailable()) {
            if (SensorPreferences.isSensorEnabled(this, getDetectorType())) {
                startDetection();
            }
        }
        else {
            broadcastSensorUnavailable();
        }
        // START_STICKY asks the system to recreate the service after it is killed, and that
        // recreation resets stepCount through onCreate.
        return START_STICKY;
    }

    protected abstract void startDetection();
    protected abstract void stopDetection();
    protected abstract int getDetectorType();
    protected abstract boolean isSensorAvailable();
    protected abstract void onStepsChanged();

    protected void incrementSteps() {
        // The count is raised before the broadcast, so each broadcast carries the total that
        // includes this step; onStepsChanged then runs after sending.
        stepCount++;
        broadcastStepsChanged();
    }

    private void broadcastStepsChanged() {
        Intent intent = new Intent("com.steps.STEPS_CHANGED");
        intent.putExtra("step_detector_type", getDetectorType());
        intent.putExtra("num_of_steps", stepCount);
        intent.setPackage(this.getPackageName());
        sendBroadcast(intent);

        onStepsChanged();
    }

    protected void broadcastSensorUnavailable() {
        Intent intent = new Intent("com.steps.SENSOR_NOT_AVAILABLE");
        intent.putExtra("step_detector_type", getDetectorType());
        intent.setPackage(this.getPackageName());
        sendBroadcast(intent);
    }

    public class LocalBinder extends Binder {
    }
}
