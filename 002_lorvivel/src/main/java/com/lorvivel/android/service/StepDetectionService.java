package com.lorvivel.android.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener2;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.lorvivel.android.service.stepdetection.CustomStepDetectorServiceWithWakelock;
import com.lorvivel.android.database.DeviceStateStore;
import com.lorvivel.command.UserSession;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.NetworkUtils;
import com.lorvivel.core.StepsLoggingTable;

/**
 * Counts steps per wall-clock minute and writes each finished minute to StepsLoggingTable. Steps
 * come either from the hardware step detector or, as broadcasts, from
 * CustomStepDetectorServiceWithWakelock.
 */
@SuppressLint("NewApi")
public class StepDetectionService extends Service {
    private SensorManager sensorManager;
    private Sensor stepSensor;
    private int stepCount;
    private long minuteStartTime;
    /**
     * Long.MIN_VALUE means the offset from sensor time to wall-clock time is not known yet.
     * customStepListener drops steps until defaultStepListener sets it.
     */
    private long timeOffset = Long.MIN_VALUE;
    private SensorEventListener2 defaultStepListener, customStepListener;
    private BroadcastReceiver stepsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.steps.STEPS_CHANGED".equals(intent.getAction())) {
                // Each broadcast counts as one step, timed when it is received and tagged with
                // source 3.
                recordStep(System.currentTimeMillis(), 3);
            }
        }
    };
    private BroadcastReceiver stopCustomReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.steps.ACTION_STOP_STEP_CUSTOM_START_ANDROID".equals(intent.getAction())) {
                // This tears down the custom path before re-registering the sensor.
                // customStepListener was nulled when switching away, so it is rebuilt with fresh
                // batch counters.
                resetStepDetector();
                sendStepsStatus("customToDefault");
                startAndroidStepDetector();
            }
        }

    };

    //region lifecycle methods
    @Override
    public void onCreate() {
        super.onCreate();
        FileLogger.getInstance(this).logMessage("Steps", this.getClass().getSimpleName() + " onCreate");
        minuteStartTime = toMinuteStart(System.currentTimeMillis());
        stepCount = 0;
        timeOffset = Long.MIN_VALUE;
        boolean hasStepDetector = NetworkUtils.hasStepDetector(this);
        DeviceStateStore.getInstance().insertState(this, "hasStepDetectorSensorFeature", String.valueOf(hasStepDetector),
                DeviceStateMonitorService.Source.continuous.name());
        if (hasStepDetector) {
            startAndroidStepDetector();
        } else if (UserSession.getInstance(this).getShouldUseCustomPedometer()) {
            startCustomStepDetector();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        FileLogger.getInstance(this).logMessage("Steps", this.getClass().getSimpleName() + " onDestroy");
        // Both teardown calls handle the path that was not running, so both run whichever detector
        // is active.
        stopAndroidStepDetectorSensor();
        resetStepDetector();
        super.onDestroy();
    }
    //end region

    /**
     * Starts the Android step detector sensor. If more than 30 steps arrive within
     * 10 seconds of a batch start and the high-battery pedometer is allowed, the Android
     * step detector is stopped and the software step detector is used instead.
     */
    private void startAndroidStepDetector() {
        if (defaultStepListener == null) {
            defaultStepListener = new SensorEventListener2() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
                        // This listener is registered with zero report latency, so it sees the
                        // first step unbatched and fixes the offset between wall-clock ms and the
                        // sensor's nanosecond timestamp. For example, now 900 000 ms and timestamp
                        // 500 000 000 000 ns give 900 000 - 500 000 = 400 000 ms. It then
                        // unregisters itself.
                        timeOffset = System.currentTimeMillis() - event.timestamp / 1000 / 1000;
                        if (sensorManager != null) {
                            sensorManager.unregisterListener(defaultStepListener);
                        }

                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }

                @Override
                public void onFlushCompleted(Sensor sensor) {
                }
            };
        }
        if (customStepListener == null) {
            customStepListener = new SensorEventListener2() {
                private int stepsInBatch = 0;
                private long batchStart = Long.MIN_VALUE;
                private long spareCounter = 0;

                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
                        // timestamp is in nanosecond resolution
                        if (timeOffset == Long.MIN_VALUE) {
                            return;
                        }
                        long time = timeOffset + event.timestamp / 1000 / 1000;
                        // A step within 10 000 ms of batchStart joins the batch; otherwise it
                        // opens a new one. The initial Long.MIN_VALUE fails batchStart > 0, so the
                        // first step always opens a batch.
                        if (batchStart > 0 && time - batchStart <= 10000) {
                            stepsInBatch++;

                            // The 31st step inside one window switches to the software detector
                            // when the high-battery pedometer is allowed, and is itself not recorded.
                            if (stepsInBatch > 30 && UserSession.getInstance(getApplicationContext()).getShouldUseCustomPedometer()) {
                                stopAndroidStepDetectorSensor();
                                sendStepsStatus("defaultToCustom");
                                startCustomStepDetector();
                                return;
                            }
                        } else {
                            batchStart = time;
                            stepsInBatch = 1;
                        }
                        recordStep(time, 0);

                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }

                @Override
                public void onFlushCompleted(Sensor sensor) {

                }
            };
        }

        // Kept in the field so onStartCommand and stopAndroidStepDetectorSensor can tell that the
        // sensor path is active.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);

        // Without the sensor, no listener is registered and no step source is started.
        if (stepSensor != null) {
            // customStepListener is batched (see getBatchLatencyUs). defaultStepListener uses
            // latency 0 so the offset comes from an unbatched event.
            sensorManager.registerListener(customStepListener, stepSensor,
                    SensorManager.SENSOR_DELAY_NORMAL, getBatchLatencyUs(stepSensor));
            sensorManager.registerListener(defaultStepListener, stepSensor,
                    SensorManager.SENSOR_DELAY_NORMAL , 0);
            sendStepsStatus("startDefault");
            FileLogger.getInstance(this).logMessage("Steps", this.getClass().getSimpleName() + " startAndroidStepDetectorSensor");
        } else {
            Log.w("StepDetectionService", "Step detector sensor does not exist");

        }
    }

    /**
     * Starts the software step detector
     */
    private void startCustomStepDetector() {

        // The receivers are registered before the software detector starts, so its broadcasts are
        // not missed.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.steps.STEPS_CHANGED");
        registerReceiver(stepsChangedReceiver, filter);

        IntentFilter stopCustom = new IntentFilter();
        stopCustom.addAction("com.steps.ACTION_STOP_STEP_CUSTOM_START_ANDROID");
        registerReceiver(stopCustomReceiver, stopCustom);

        startService(new Intent(this, CustomStepDetectorServiceWithWakelock.class));
        sendStepsStatus("startCustom");
        FileLogger.getInstance(this).logMessage("Steps", this.getClass().getSimpleName() + " startCustomStepDetector");
    }

    /**
     * @param time of the step in milliseconds
     * @param source a number indicating the source
     */
    private void recordStep(long time, int source) {
        // A step in a different minute than minuteStartTime closes that minute. For example, 120
        // 000 and 185 000 are minutes 2 and 3, so the count is written for 120 000 and a new
        // minute starts at 180 000. The closed minute is written with the source of the step that
        // closed it; empty minutes are never written.
        if ((minuteStartTime / 1000 / 60) != (time / 1000 / 60)) {
            if (stepCount != 0) {
                FileLogger.getInstance(this).logMessage("Steps", this.getClass().getSimpleName() + " log steps for minute batch : " + stepCount);
                StepsLoggingTable.getInstance().logSteps(this, minuteStartTime, stepCount, source);
            }
            stepCount = 0;
            minuteStartTime = toMinuteStart(time);
        }
        stepCount++;
    }

    /**
     * @param time in milliseconds
     * @return milliseconds of the minute start timestamp, with seconds and millis dropped
     */
    private long toMinuteStart(long time) {
        // For example, 185 432 becomes 180 000.
        return (time / 60000) * 60000;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // While the sensor path is active, flush delivers batched steps now instead of after the
        // report latency. Otherwise steps arrive only as broadcasts, so a minute that has ended is
        // written here with source 3 even if no later step closes it.
        if (sensorManager != null && customStepListener != null) {
            sensorManager.flush(customStepListener);
        } else if (System.currentTimeMillis() / 1000 / 60 != minuteStartTime / 1000 / 60) {
            // Android detector not used.

            if (stepCount > 0) {
                StepsLoggingTable.getInstance().logSteps(this, minuteStartTime, stepCount, 3);
            }
            stepCount = 0;
            minuteStartTime = toMinuteStart(System.currentTimeMillis());
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public static PendingIntent createPendingIntent(Context context, int flags) {
        // Request code 2 identifies this PendingIntent; one with the same code and an equal Intent
        // resolves to the same PendingIntent.
        return PendingIntent.getService(context, 2, new Intent(context, StepDetectionService.class), flags);
    }

    private void resetStepDetector() {
        FileLogger.getInstance(this).logMessage("Steps", this.getClass().getSimpleName() + " resetStepDetector");
        if (stepCount != 0) {
            StepsLoggingTable.getInstance().logSteps(this, minuteStartTime, stepCount, 3);
        }
        stepCount = 0;
        // unregisterReceiver throws when the receiver is not registered, as on the sensor path.
        // The exception is ignored so teardown runs from either state.
        try {
            unregisterReceiver(stepsChangedReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(stopCustomReceiver);
        } catch (Exception e) {
        }
        stopService(new Intent(this, CustomStepDetectorServiceWithWakelock.class));
        sendStepsStatus("endCustom");
    }

    private void stopAndroidStepDetectorSensor() {
        FileLogger.getInstance(this).logMessage("Steps", this.getClass().getSimpleName() + " stopAndroidStepDetectorSensor");

        if (sensorManager != null && customStepListener != null) {
            if (stepCount != 0) {
                StepsLoggingTable.getInstance().logSteps(this, minuteStartTime, stepCount, 0);
            }
            stepCount = 0;
            sensorManager.unregisterListener(customStepListener);
            if (defaultStepListener != null) {
                sensorManager.unregisterListener(defaultStepListener);
            }
        }

        // Nulling both marks the sensor path as stopped for onStartCommand, and makes
        // startAndroidStepDetector build a new customStepListener.
        sensorManager = null;
        customStepListener = null;
        sendStepsStatus("endDefault");
    }

    private void sendStepsStatus(String value) {
        DeviceStateStore.getInstance().insertState(this, "stepsService", value, DeviceStateMonitorService.Source.onChange.name());
    }

    /**
     * Max report latency in microseconds; no batching on Samsung devices.
     */
    private static int getBatchLatencyUs(Sensor sensor) {
        if ("samsung".equalsIgnoreCase(android.os.Build.MANUFACTURER)) return 0;
        int maxBatchEventCount = sensor.getFifoReservedEventCount();
        // For example, a FIFO of 600 events gives min(200, 10) = 10 s = 10 000 000 µs, and 15
        // events give 5 000 000 µs. A FIFO of 0 or 1 gives 0, which means unbatched.
        if (maxBatchEventCount > 1) {
            //limit to 10 seconds of batch
            return ((int)Math.min(maxBatchEventCount / 3 , 10) * 1000 * 1000);
        }
        return 0;
    }

}
