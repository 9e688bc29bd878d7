package com.lorvivel.android.object.wakeup;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.lorvivel.android.service.activity.ActivityRecognitionIntentService;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.ActivityData;

public class SensorWakeupDetector extends WakeupBase implements SensorEventListener {
    private Service service;
    private SensorManager sensorManager;
    private Sensor accelerometerSensor;
    private float lastZ, lastX, lastY;
    private float[] lastValues;
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logState(service, Logger.Category.RECEIVER, StateValues.screenWasTurnedOn, "onReceive()");
            if (isSuspiciousSleepTime(service)) {
                startHighAlertMode2();
            }
        }
    };
    private IntentFilter screenFilter;
    private boolean sensorRegistered = false;
    private Handler handler;
    private WakeupListener listener;
    public SensorWakeupDetector(Service service) {
        this.service = service;

        // Prepare the accelerometer
        sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Listen to screen and power events
        screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        screenFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        this.service.registerReceiver(screenReceiver, screenFilter);
        handler = new Handler();
    }

    protected void startHighAlertMode2() {
        logState(service, Logger.Category.DEFAULT, StateValues.startHighAlertMode, "startHighAlertMode()");
        registerSensors();

        // Cancel the pending timeout if it exists and restart it
        handler.removeCallbacks(alertTimeoutTask);
        handler.postDelayed(alertTimeoutTask, 2 * 60 * 1000);
    }

    private Runnable alertTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // After 2 minutes, unregister sensors
            SensorWakeupDetector.this.unregisterSensors2();
        }
    };

    public void release() {
        service.unregisterReceiver(screenReceiver);

        // Make sure that no alertTimeoutTask is left in the handler
        cancelHighAlertTimeout();
    }

    private void cancelHighAlertTimeout() {
        handler.removeCallbacks(alertTimeoutTask);
        unregisterSensors2();
    }

    public void registerSensors() {

        if (sensorRegistered) {
            return;
        }

        // Register accelerometer
        sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
        sensorRegistered = true;
    }

    public void unregisterSensors2() {
        if (!sensorRegistered) {
            return;
        }

        logState(service, Logger.Category.DEFAULT, StateValues.finishHighAlertMode, "unregisterSensors()");
        sensorManager.unregisterListener(this);
        sensorRegistered = false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Record the last values from the sensor
            lastValues = event.values.clone();
            lastX = lastValues[0];
            lastY = lastValues[1];
            lastZ = lastValues[2];

            // Move the current magnitude to the previous magnitude
            previousMagnitude = currentMagnitude;

            //calculate the magnitude of the current 3d vector
            currentMagnitude = Math.sqrt(lastX * lastX + lastY * lastY + lastZ * lastZ);

            //The change in the magnitude is simply the deference between the current and the previous values
            double delta = currentMagnitude - previousMagnitude;

            //This is a simple low pass filter
            //The scale 0.9 means that we keep 90% of the accumulated deltas and add the current delta
            final double ALPHA = 0.9f;
            filteredDelta = filteredDelta * ALPHA + delta;

            //Now we test if there is an impulse in the filtered delta signal.
            //if the delta signal is greater than 4 then we are sure the accelerometer meter data must have been changed rapidly
            //which means there’s an impulse
            // Check if there is a movement
            if (filteredDelta > 4) {
                handleWakeup(service, createAccelerometerTrigger(service));
            }
        }
    }

    private double filteredDelta = 0;
    private double currentMagnitude = SensorManager.GRAVITY_EARTH;
    private double previousMagnitude = SensorManager.GRAVITY_EARTH;

    @Override
    protected boolean isSuspiciousSleepTime(Context ctx) {
        long lastNotStillActivityTime = ActivityRecognitionIntentService.getLastNotStillTime(ctx);
        long timePassedSinceNotStill = System.currentTimeMillis() - lastNotStillActivityTime;
        long oneHourInMillisec = 3600000L;

        if (timePassedSinceNotStill < oneHourInMillisec) {
            logState(ctx, Logger.Category.DEFAULT, StateValues.inSuspiciousSleepTime_NoARForLast1Hour, "inSuspiciousSleepTime()");
            return false;
        }
        return super.isSuspiciousSleepTime(ctx);
    }

    @Override
    protected void handleWakeup(Context context, ActivityData activityData) {
        super.handleWakeup(context, activityData);
        cancelHighAlertTimeout();
        if (listener != null) {
            listener.onWakeup();
        }
    }

    public static interface WakeupListener {
        void onWakeup();
    }
}
