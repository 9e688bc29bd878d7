package com.lorvivel.android.service;

import android.annotation.SuppressLint;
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
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.service.stepdetection.CustomStepDetectorServiceWithWakelock;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.DeviceStateTableHandler;
import com.lorvivel.command.NetworkUtils;
import com.lorvivel.command.RatatouilleTracker;
import com.lorvivel.command.StepsLoggingTable;
import com.lorvivel.command.UserSession;
import com.lorvivel.command.WakeupTriggers;

/**
 * Counts steps per wall-clock minute from one of two sources: the platform step detector sensor,
 * or step broadcasts from CustomStepDetectorServiceWithWakelock. Each finished minute with a
 * nonzero count is logged, and steps-reached triggers are notified.
 */
@SuppressLint("NewApi")
public class StepDetectionService extends Service{

    private SensorManager sensorManager;
    private Sensor stepSensor;

    private int stepCount;
    /**
     * Long.MIN_VALUE means no sensor-to-wall-clock offset is known yet. Detector events are
     * dropped until stepCounterListener sets it.
     */
    private long timeOffset = Long.MIN_VALUE;

    private SensorEventListener2 stepDetectorListener;
    private SensorEventListener2 stepCounterListener;

    /**
     * Start of the minute being counted, in epoch milliseconds, always truncated to a whole
     * minute.
     */
    private long currentMinute;

    private Looper handlerLooper;

    /**
     * Runs on the background HandlerThread and gets one message per onStartCommand.
     */
    final class StepCountHandler extends Handler{

        public StepCountHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            synchronized (StepDetectionService.this) {
                if (sensorManager != null && stepDetectorListener != null) {
                    // While the platform detector is registered, a start only flushes batched events.
                    // Their listener handles the minute rollover.
                    sensorManager.flush(stepDetectorListener);
                } else {
                    // Without the platform listener, a start closes the current minute once the wall
                    // clock has moved past it. The current minute is restarted even if it had no
                    // steps.
                    if (System.currentTimeMillis() / 1000 / 60 != currentMinute / 1000 / 60) {
                        if (stepCount > 0) {
                            StepsLoggingTable stepsLoggingTable = StepsLoggingTable.getInstance();
                            stepsLoggingTable.logSteps(StepDetectionService.this, currentMinute, stepCount, 3);
                            WakeupTriggers.getInstance().onStepsReached(StepDetectionService.this, stepCount);
                        }

                        stepCount = 0;
                        currentMinute = truncateToMinute(System.currentTimeMillis());
                    }

                }
            }
        }
    }

    private StepCountHandler messageHandler;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("StepDetectionService",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        handlerLooper = thread.getLooper();
        messageHandler = new StepCountHandler(handlerLooper);

        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SENSOR, this.getClass().getSimpleName(), "onCreate()", null);

        currentMinute = truncateToMinute(System.currentTimeMillis());
        stepCount = 0;
        timeOffset = Long.MIN_VALUE;

        boolean hasStepDetector = NetworkUtils.hasStepDetector(this);
        DeviceStateTableHandler.getInstance().insert(this, DeviceStateTableHandler.createValues("hasStepDetectorSensorFeature", String.valueOf(hasStepDetector), Consts.Source.continuous.name()));
        if (hasStepDetector) {
            startAndroidStepDetectorSensor2();
        } else {
            startCustomStepsDetection2();
        }

    }

    /**
     * Example: 125,432 ms becomes 120,000 ms.
     */
    private static long truncateToMinute(long time) {
        return time/60000 * 60000;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start posts one message, so repeated starts drive flushing and minute closing.
        Message message = messageHandler.obtainMessage();
        message.arg1 = startId;
        messageHandler.sendMessage(message);
        return super.onStartCommand(intent, flags, startId);
    }

    private void startCustomStepsDetection2() {
        // When the custom pedometer is disabled, nothing is registered and neither step source
        // runs.
        if (!UserSession.getInstance(this).getShouldUseCustomPedometer()) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.steps.STEPS_CHANGED");
        registerReceiver(stepsChangedReceiver, filter);
        filter = new IntentFilter();
        filter.addAction("com.steps.ACTION_STOP_STEP_CUSTOM_START_ANDROID");
        registerReceiver(stopCustomReceiver, filter);

        startService(new Intent(this, CustomStepDetectorServiceWithWakelock.class));

        reportToDeviceState2("startCustom");
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SENSOR, this.getClass().getSimpleName(), "startCustomStepsDetection()", null);
    }

    @Override
    public void onDestroy() {
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SENSOR, this.getClass().getSimpleName(), "onDestroy()", null);

        // Both paths are torn down because onDestroy does not track which one is active.
        stopAndroidStepDetectorSensor2();
        resetStepDetector2();
        handlerLooper.quit();

        super.onDestroy();
    }

    private synchronized void resetStepDetector2() {
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SENSOR, this.getClass().getSimpleName(), "resetStepDetector()", null);

        if (stepCount != 0) {
            StepsLoggingTable.getInstance().logSteps(this, currentMinute, stepCount, 3);
        }
        stepCount = 0;
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is ignored here.
            unregisterReceiver(stepsChangedReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(stopCustomReceiver);
        } catch (Exception e) {
        }
        stopService(new Intent(this, CustomStepDetectorServiceWithWakelock.class));

        reportToDeviceState2("endCustom");
    }

    private synchronized void stopAndroidStepDetectorSensor2() {
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SENSOR, this.getClass().getSimpleName(), "stopAndroidStepDetectorSensor()", null);

        if (sensorManager != null) {
            // Steps counted in the unfinished minute are logged before the sensor stops.
            if (stepCount != 0) {
                StepsLoggingTable.getInstance().logSteps(this, currentMinute, stepCount, 0);
            }
            stepCount = 0;
            if (stepDetectorListener != null) {
                sensorManager.unregisterListener(stepDetectorListener);
            }
            if (stepCounterListener != null) {
                sensorManager.unregisterListener(stepCounterListener);
            }
        }
        sensorManager = null;
        // Nulling the listener makes the next start build a new one with fresh burst state. It
        // also switches the handler to its minute-closing branch.
        stepDetectorListener = null;
        reportToDeviceState2("endDefault");
    }

    private synchronized void startAndroidStepDetectorSensor2() {
        if (stepCounterListener == null) {
            stepCounterListener = new SensorEventListener2() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    // 18 is Sensor.TYPE_STEP_DETECTOR. This listener only records the clock
                    // offset.
                    if (event.sensor.getType() == 18) {
                        // Converts event nanoseconds to milliseconds. Example: now
                        // 1,700,000,005,000 ms and timestamp 5,000,000,000 ns give an offset of
                        // 1,700,000,000,000.
                        timeOffset = System.currentTimeMillis() - event.timestamp/1000/1000;
                        if (sensorManager != null) {
                            // One-shot: after the first event only stepDetectorListener remains.
                            sensorManager.unregisterListener(stepCounterListener);
                        }
                    }
                }

                @Override
                public void onFlushCompleted(Sensor arg0) {
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
        }
        if (stepDetectorListener == null) {
            stepDetectorListener = new SensorEventListener2() {

                // lastTimestamp is set only when a burst begins, so the 10 s window is measured
                // from the burst's first step, not the latest step.
                long lastTimestamp = Long.MIN_VALUE;
                int burstCount = 0;
                long burstSince = 0;

                @Override
                public void onSensorChanged(SensorEvent event) {

                    if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
                        if (timeOffset == Long.MIN_VALUE) {
                            return; // still have no time offset..
                        }

                        // Sensor time plus the offset gives epoch ms, so batched events land in
                        // the minute they happened.
                        long eventTime = event.timestamp/1000/1000 + timeOffset;

                        if ((lastTimestamp > 0) && (eventTime - lastTimestamp <= 10000)) {
                            burstCount+=1;
                            // 30 sequential steps
                            if ((burstCount > 30) && UserSession.getInstance(getApplicationContext()).getShouldUseCustomPedometer()) {
                                // A switch needs more than 30 steps within 10 s of the burst
                                // start. The triggering step is not logged.
                                stopAndroidStepDetectorSensor2();
                                reportToDeviceState2("defaultToCustom");
                                startCustomStepsDetection2();
                                return;
                            }
                        } else {
                            // a new burst starts after more than 10 seconds without steps
                            lastTimestamp = eventTime;
                            burstCount = 1;
                        }
                        // Rollover uses event time, so minutes without steps are never logged. Tag
                        // 0 marks platform-detector counts.
                        if (currentMinute/1000/60 != eventTime/1000/60) {
                            long newCurrentMinute = truncateToMinute(eventTime);
                            if (stepCount != 0) {
                                StepsLoggingTable stepsLoggingTable = StepsLoggingTable.getInstance();
                                stepsLoggingTable.logSteps(StepDetectionService.this, currentMinute, stepCount, 0);
                                WakeupTriggers.getInstance().onStepsReached(StepDetectionService.this, stepCount);
                                RatatouilleTracker.getInstance(getApplicationContext()).updateMobileStepsChannelData(currentMinute, newCurrentMinute, stepCount);
                            }

                            stepCount = 0;
                            currentMinute = newCurrentMinute;
                        }
                        stepCount++;
                    }
                }

                @Override
                public void onFlushCompleted(Sensor arg0) {
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
        }
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        // Without a step detector sensor nothing is registered, and there is no fallback to the
        // custom pedometer.
        if (stepSensor != null) {
            // Batching latency in microseconds is 0 on Samsung or when the FIFO holds at most one
            // event. Otherwise it is min(fifo/3, 10) seconds. Examples: fifo 90 gives 10,000,000
            // and fifo 12 gives 4,000,000.
            sensorManager.registerListener(stepDetectorListener, stepSensor, SensorManager.SENSOR_DELAY_NORMAL, ("samsung".equalsIgnoreCase(Build.MANUFACTURER) || stepSensor.getFifoReservedEventCount() <= 1) ? 0 :  (int)Math.min(stepSensor.getFifoReservedEventCount()/3, 10) * 1000 * 1000);
            // Zero latency here makes the first step arrive at once, so the offset is known early.
            sensorManager.registerListener(stepCounterListener, stepSensor, SensorManager.SENSOR_DELAY_NORMAL, 0);

            reportToDeviceState2("startDefault");
            Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SENSOR, this.getClass().getSimpleName(), "startAndroidStepDetectorSensor()", null);
        }
    }

    private BroadcastReceiver stepsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (StepDetectionService.this) {
                if ("com.steps.STEPS_CHANGED".equals(intent.getAction())) {
                    // Each broadcast counts as one step, dated by wall-clock time on receipt.
                    long currentTime = System.currentTimeMillis();
                    if (currentMinute/1000/60 != currentTime/1000/60) {
                        long newCurrentMinute = truncateToMinute(currentTime);
                        if (stepCount != 0) {
                            StepsLoggingTable stepsLoggingTable = StepsLoggingTable.getInstance();
                            stepsLoggingTable.logSteps(StepDetectionService.this, currentMinute, stepCount, 3);
                            WakeupTriggers.getInstance().onStepsReached(StepDetectionService.this, stepCount);
                            RatatouilleTracker.getInstance(getApplicationContext()).updateMobileStepsChannelData(currentMinute, newCurrentMinute, stepCount);
                        }

                        stepCount = 0;
                        currentMinute = newCurrentMinute;
                    }
                    stepCount++;
                }
            }
        }
    };

    private BroadcastReceiver stopCustomReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.steps.ACTION_STOP_STEP_CUSTOM_START_ANDROID".equals(intent.getAction())) {
                // Unregistering this receiver from inside its own onReceive is allowed. Device
                // state then gets endCustom, customToDefault and startDefault, in that order.
                resetStepDetector2();
                reportToDeviceState2("customToDefault");
                startAndroidStepDetectorSensor2();
            }
        }
    };

    private void reportToDeviceState2(String status) {
        // Every transition is stored under the same "stepsService" key with source onChange.
        DeviceStateTableHandler.getInstance().insert(this, DeviceStateTableHandler.createValues("stepsService", status, Consts.Source.onChange.name()));
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SENSOR, this.getClass().getSimpleName(), "reportToDeviceState()", null);
    }

}
