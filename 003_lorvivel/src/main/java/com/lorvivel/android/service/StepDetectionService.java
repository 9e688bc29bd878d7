/*
 * Counts steps per wall-clock minute and, once a minute is over, writes its total through
 * StepsTableHandler, StepsWakeupDetector and ActivityStore. onCreate picks the platform step
 * detector sensor when DeviceUtils reports one, and otherwise a custom detector service whose
 * broadcasts feed the same counter. A long fast burst of sensor steps switches to the custom path,
 * and a stop broadcast switches back. stepMinute and stepCount are shared by the sensor callbacks,
 * the receivers and a background handler. Each start command asks that handler to flush batched
 * sensor events or to close a minute in which no steps arrived.
 */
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
import android.os.Process;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.DeviceStateStore;
import com.lorvivel.android.database.StepsTableHandler;
import com.lorvivel.android.object.wakeup.StepsWakeupDetector;
import com.lorvivel.android.service.stepdetection.CustomStepDetectorServiceWithWakelock;
import com.lorvivel.android.utils.ActivityStore;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.SettingsStore;

@SuppressLint("NewApi")
public class StepDetectionService extends Service{

    private Sensor stepSensor;
    private SensorManager sensorManager;

    private StepHandler handler;
    private Looper looper;

    /**
     * Start of the minute being counted, in epoch milliseconds rounded down to a whole minute; it
     * is compared with other times by dividing both by 60,000.
     */
    private long stepMinute;
    private int stepCount;
    /**
     * Long.MIN_VALUE means the sensor-to-wall-clock offset is not known yet; sensor steps are
     * dropped until it is set.
     */
    private long timestampOffset = Long.MIN_VALUE;
    /**
     * Set to null by stopAndroidDetection, which is how StepHandler tells that the sensor path is
     * off.
     */
    private SensorEventListener2 stepCountListener;

    /**
     * Only measures timestampOffset from the first event and then unregisters itself; unlike
     * stepCountListener it is never reset to null.
     */
    private SensorEventListener2 stepSensorListener;

    private final class StepHandler extends Handler {
        public StepHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Copying the fields into locals keeps the null check and the flush on the same
            // objects. While the sensor path is on, flush pushes batched events through
            // onSensorChanged; otherwise no step would close a stale minute, so it is closed here.
            SensorManager manager = sensorManager;
            SensorEventListener2 listener = stepCountListener;
            if (manager != null && listener != null) {
                manager.flush(listener);
            } else {
                synchronized (StepDetectionService.this) {
                    long currentMinute = System.currentTimeMillis() / 1000 / 60;
                    // Example: stepMinute 600,000 (minute 10) and now 725,000 ms (minute 12)
                    // differ, so the count for minute 10 is saved and counting restarts at
                    // 720,000.
                    if(currentMinute != stepMinute / 1000 / 60) {
                        if(stepCount > 0) {
                            StepsTableHandler.getInstance().insertSteps(StepDetectionService.this, stepMinute, stepCount, 
                                    3);
                            StepsWakeupDetector.getInstance().onStepsCounted(StepDetectionService.this, stepCount);
                            ActivityStore.getInstance(getApplicationContext()).addSteps(stepMinute, currentMinute * 60 * 1000, stepCount);
                        }

                        stepCount = 0;
                        stepMinute = roundToMinute(System.currentTimeMillis());
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Handler work runs on this background thread; onDestroy quits its looper.
        HandlerThread thread = new HandlerThread("StepDetectionService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        looper = thread.getLooper();
        handler = new StepHandler(looper);

        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SENSOR, getClass().getSimpleName(), "onCreate()",
                null);

        stepMinute = roundToMinute(System.currentTimeMillis());
        stepCount = 0;
        timestampOffset = Long.MIN_VALUE;

        //initialize step detector. according to device capability, start the proper method (default Android step detector or custom steps detector)
        boolean sensorExists = DeviceUtils.hasStepDetectorSensor(this);
        // Records whether the sensor exists before a path is chosen.
        DeviceStateStore.getInstance().setState(this, "hasStepDetectorSensorFeature",String.valueOf(sensorExists), Consts.Source.continuous.name());

        if (sensorExists) {
            startAndroidDetection();
        } else {
            startCustomDetection();
        }
    }

    /**
     * Does nothing when custom detection is disabled in SettingsStore, so without a sensor no
     * steps are counted then. It registers both receivers before starting the detector service,
     * and resetDetector undoes each of these steps.
     */
    private void startCustomDetection() {
        SettingsStore settingsStore = SettingsStore.getInstance(StepDetectionService.this);
        if(!settingsStore.isCustomStepDetectionEnabled()) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.steps.STEPS_CHANGED");
        registerReceiver(stepsChangedReceiver, intentFilter);

        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("com.steps.ACTION_STOP_STEP_CUSTOM_START_ANDROID");
        registerReceiver(stopCustomReceiver, intentFilter2);
        startService(new Intent(this, CustomStepDetectorServiceWithWakelock.class));

        reportDeviceState("startCustom");
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SENSOR, getClass().getSimpleName(), "startCustomStepsDetection()",
                null);
    }

    private void startAndroidDetection() {

        // Listeners are built only when null. The counting listener is rebuilt after
        // stopAndroidDetection, which gives it fresh burst state, while the offset listener is
        // reused.
        if (stepSensorListener == null) {
            stepSensorListener = new SensorEventListener2() {

                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
                        // offset between the event clock and the wall clock, measured once
                        timestampOffset = System.currentTimeMillis() - (event.timestamp / 1000)/1000;
                        if (sensorManager != null)
                            sensorManager.unregisterListener(stepSensorListener);
                    }
                }

                @Override
                public void onFlushCompleted(Sensor arg0) {
                }

                @Override
                public void onAccuracyChanged(android.hardware.Sensor arg0, int arg1) {
                }
            };
        }

        if (stepCountListener == null) {
            stepCountListener = new SensorEventListener2() {

                // Burst state: lastTimestamp marks the first step of the current burst and
                // burstCount the steps counted since then.
                private long lastTimestamp = Long.MIN_VALUE;
                private int burstCount = 0;
                private long nonStationaryEventCount = 0;

                public void onSensorChanged(SensorEvent p1) {
                    if (p1.sensor.getType()==Sensor.TYPE_STEP_DETECTOR) {
                        if(timestampOffset == Long.MIN_VALUE) {
                            return;
                        }
                        // Maps the sensor time to wall-clock milliseconds with the measured
                        // offset.
                        long currentStepTimestamp = (p1.timestamp / 1000)/1000 + timestampOffset;
                        // Steps within 10,000 ms of the burst's first step extend it, and a later
                        // step starts a new burst with count 1; the initial Long.MIN_VALUE fails
                        // the lastTimestamp > 0 test. Example: a 31st step within 10 s of the
                        // first makes burstCount 31 and, if custom detection is enabled, hands
                        // counting to the custom path.
                        if(lastTimestamp > 0 && (currentStepTimestamp - lastTimestamp) <= 10000) {
                            burstCount ++;
                            if(burstCount > 30 && SettingsStore.getInstance(getApplicationContext()).isCustomStepDetectionEnabled()) {
                                // stopAndroidDetection saves the pending minute before the custom
                                // path starts; the step that triggered the switch is not counted.
                                stopAndroidDetection();
                                reportDeviceState("defaultToCustom");
                                startCustomDetection();
                                return;
                            }
                        } else {
                            lastTimestamp = currentStepTimestamp;
                            burstCount = 1;
                        }
                        // Source 0 tags rows written by the sensor path.
                        onStepsCounted(currentStepTimestamp, 0);
                    }
                }

                public void onFlushCompleted(Sensor p1) {
                }

                public void onAccuracyChanged(android.hardware.Sensor p1, int p2) {
                }
            };
        }

        // If the device has no step detector, nothing is registered and no state is reported.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        if (stepSensor != null) {
            // The counting listener may be batched per getBatchLatency, while the offset listener
            // uses zero latency so its single event arrives without delay.
            sensorManager.registerListener(stepCountListener, stepSensor, SensorManager.SENSOR_DELAY_NORMAL, getBatchLatency(stepSensor));
            sensorManager.registerListener(stepSensorListener, stepSensor, SensorManager.SENSOR_DELAY_NORMAL, 0);

            reportDeviceState("startDefault");

            Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SENSOR, getClass().getSimpleName(), "startAndroidStepDetectorSensor()",
                    null);

        }
    }

    private BroadcastReceiver stepsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.steps.STEPS_CHANGED".equals(intent.getAction())) {
                // Each broadcast counts one step at its arrival time, with source 3.
                long milliseconds = System.currentTimeMillis();
                onStepsCounted(milliseconds, 3);
            }
        }
    };

    /**
     * Synchronized on the service, the same lock StepHandler takes, so the two never update the
     * counter together. The source of the step that closes a minute is the one stored with that
     * minute's row. Example: stepMinute 120,000 with count 5 and a step at 185,000 saves 5 for
     * 120,000, then stepMinute becomes 180,000 and the count 1.
     */
    private synchronized void onStepsCounted(long currentTimestamp, int source) {
        if(stepMinute / 1000 / 60 != currentTimestamp / 1000 / 60 ) {
            long newStepMinuteMillis = roundToMinute(currentTimestamp);
            // Minutes without steps produce no row.
            if(stepCount != 0) {
                StepsTableHandler.getInstance().insertSteps(this, stepMinute, stepCount, source);
                StepsWakeupDetector.getInstance().onStepsCounted(this, stepCount);
                ActivityStore.getInstance(getApplicationContext()).addSteps(stepMinute, newStepMinuteMillis, stepCount);
            }
            stepCount = 0;
            stepMinute = newStepMinuteMillis;
        }

        stepCount ++;
    }

    /**
     * Integer division floors non-negative times, so 185,000 becomes 180,000.
     */
    private long roundToMinute(long milliseconds) {
        return 60 * 1000 * (milliseconds / (60 * 1000));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //step bookkeeping is handled on the background handler thread
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        handler.sendMessage(msg);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind; the service runs only when started.
        return null;
    }

    @Override
    public void onDestroy() {
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SENSOR, getClass().getSimpleName(), "onDestroy()",
                null);
        // Both stop methods save any pending count before resetting it, and the looper quits last
        // so no handler work follows teardown.
        stopAndroidDetection();
        resetDetector();
        looper.quit();
        super.onDestroy();
    }

    /**
     * Registered only by startCustomDetection; resetDetector unregisters it from within this
     * callback.
     */
    private BroadcastReceiver stopCustomReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.steps.ACTION_STOP_STEP_CUSTOM_START_ANDROID".equals(intent.getAction())) {
                //turn off the custom step detection and start the Android step detector
                resetDetector();

                reportDeviceState("customToDefault");

                startAndroidDetection();
            }
        }
    };

    /**
     * Tears down the custom path. It may run when that path never started, because unregister
     * failures are ignored. The unsaved count of the current minute is saved first.
     */
    private void resetDetector() {
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SENSOR, getClass().getSimpleName(), "resetStepDetector()",
                null);
        if(stepCount != 0) {
            // Saved with source 3, as for custom-path steps.
            StepsTableHandler.getInstance().insertSteps(this, stepMinute, stepCount, 3);
        }
        stepCount = 0;
        try {
            unregisterReceiver(stepsChangedReceiver);
        } catch (Exception e) {
            // receiver may not be registered
        }

        try {
            unregisterReceiver(stopCustomReceiver);
        } catch (Exception e) {
            // receiver may not be registered
        }

        stopService(new Intent(this, CustomStepDetectorServiceWithWakelock.class));
        reportDeviceState("endCustom");
    }

    /**
     * Saves the pending minute with source 0 only while a counting listener exists. Nulling
     * sensorManager and stepCountListener makes StepHandler fall back to closing minutes, and lets
     * startAndroidDetection build a new counting listener.
     */
    private void stopAndroidDetection() {
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SENSOR, getClass().getSimpleName(), "stopAndroidStepDetectorSensor()",
                null);

        if(sensorManager != null && stepCountListener != null) {
            // Steps of the current minute that have not been saved are saved here.
            if(stepCount != 0) {
                StepsTableHandler.getInstance().insertSteps(this, stepMinute, stepCount, 0);
            }
            stepCount = 0;
            sensorManager.unregisterListener(stepCountListener);
        }
        if(sensorManager != null && stepSensorListener != null) {
            sensorManager.unregisterListener(stepSensorListener);
        }

        sensorManager = null;
        stepCountListener = null;
        reportDeviceState("endDefault");
    }

    /**
     * Stores the current detection path, such as startDefault or defaultToCustom, under the
     * stepsService key in DeviceStateStore.
     */
    private void reportDeviceState(String stepsService) {
        DeviceStateStore.getInstance().setState(this, "stepsService", stepsService, Consts.Source.onChange.name());
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SENSOR, getClass().getSimpleName(), "reportToDeviceState()",
                null);
    }

    /**
     * Returns a maximum report latency in microseconds. Examples: 12 reserved events give min(4,
     * 10) = 4, so 4,000,000; 60 give 20, capped to 10, so 10,000,000; 0 or 1 give 0, and 2 also
     * gives 0 because 2 / 3 is 0.
     */
    private static int getBatchLatency(Sensor stepDetectorSensor) {
        /*
         * No batching on Samsung devices
         */
        if("samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            return 0;
        }

        /*
         * Latency of 1/3 the reserved fifo size, at most 10, in seconds
         */
        int reserved = stepDetectorSensor.getFifoReservedEventCount();


        return reserved > 1
                ? (int) Math.min(reserved / 3, 10L) * 1000 * 1000 /* Convert to microseconds */
                : 0;
    }

}
