/*
 * Watches the accelerometer for a short window after screen or power broadcasts and, when enough
 * motion builds up, records a wake-up: an activity record, a "userWokeUp" event, a sync request
 * and a stored timestamp. The constructor registers a broadcast receiver whose callback checks
 * shouldSync and, if allowed, opens a two-minute listening window that a posted stop task closes.
 * onSensorChanged keeps a decaying score of magnitude changes and calls onMotionDetected past a
 * threshold. That method stops listening and records the wake-up at most once a minute. The stored
 * wake-up time read by getLastSyncTime drives both the gating checks and the one-minute limit.
 */
package com.lorvivel.android.object;

import android.app.AlarmManager;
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

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.service.activity.ActivityRecognitionIntentService;
import com.lorvivel.gms.ActivityRecognizer;
import com.lorvivel.core.ActivityRecord;
import com.lorvivel.core.Event;
import com.lorvivel.core.EventTracker;
import com.lorvivel.core.PreferencesManager;
import com.lorvivel.core.RecognitionDao;
import com.lorvivel.core.SyncScheduler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ShakeDetector implements SensorEventListener {
    private final boolean enabled = true;
    private Service service;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private IntentFilter screenFilter;
    private ActivityRecognizer gmsClient;
    private boolean listening = false;
    private TriggerListener listener;
    private Handler handler;
    /**
     * Six hours; shouldSync needs strictly more than this since the last recorded wake-up.
     */
    private final long minIntervalMillis = AlarmManager.INTERVAL_HOUR * 6;

    public ShakeDetector(Service service) {
        this.service = service;
        sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        screenFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // Stays registered until destroy runs, so each instance must be destroyed when its service
        // ends.
        this.service.registerReceiver(screenReceiver, screenFilter);

        // Created on the constructing thread, so stopTask runs on that thread's looper.
        handler = new Handler();
        gmsClient = new ActivityRecognizer(service, null);
    }

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any of the four actions (screen on or off, power connected or disconnected) goes
            // through the same gate; the action itself is not read.
            if (enabled && shouldSync()) {
                startTimedListening();
            }
        }
    };

    protected void startTimedListening() {
        startListening();
        // Removing first means repeated broadcasts extend the window to two minutes from the
        // latest one instead of stacking several stop tasks.
        handler.removeCallbacks(stopTask);
        handler.postDelayed(stopTask, 2 * 60 * 1000);
    }

    /**
     * Shared by shouldSync and getLastSyncTime; each use first resets it to the current time
     * before reading or setting fields.
     */
    private Calendar calendar = Calendar.getInstance();

    // only between 4 and 12 o'clock, at most every six hours and not within an hour of recognized activity
    protected boolean shouldSync() {
        long lastDriving = ActivityRecognitionIntentService.getLastNotStillTime(service);
        // Within one hour of the last non-still activity reported by the recognition service, no
        // window is opened.
        if ((System.currentTimeMillis() - lastDriving) < 60 * 60 * 1000) {
            return false;
        }

        long lastTime = getLastSyncTime();
        if ((System.currentTimeMillis() - lastTime) <= minIntervalMillis) {
            return false;
        }

        calendar.setTimeInMillis(System.currentTimeMillis());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Inclusive on both ends, so 12:59 still passes and 13:00 does not. Trace on the day the
        // time is first seeded: getLastSyncTime stores 08:MM today, so until 14:00 the six-hour
        // check already returns false and no window opens that day.
        return hour >= 4 && hour <= 12;
    }

    private Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            stopListening();
        }
    };

    public void destroy() {
        service.unregisterReceiver(screenReceiver);
        // Also unregisters the sensor listener if a window is still open.
        cancelPendingStop();
    }

    private void cancelPendingStop() {
        handler.removeCallbacks(stopTask);
        stopListening();
    }

    public void startListening() {
        // The guard keeps registerListener from being called twice for the same window.
        if (listening) {
            return;
        }
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        listening = true;
    }

    public void stopListening() {
        if (!listening) {
            return;
        }
        sensorManager.unregisterListener(this);
        listening = false;
    }

    private float[] values;
    private float accelX;
    private float accelY;
    private float accelZ;

    private double shakeScore = 0;
    private double magnitude = SensorManager.GRAVITY_EARTH;
    private double lastMagnitude = SensorManager.GRAVITY_EARTH;

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Copied because the framework may reuse the event and its array after the callback
            // returns.
            values = event.values.clone();
            accelX = values[0]; // get accelerometer value along the X axis
            accelY = values[1]; // get accelerometer value along the Y axis
            accelZ = values[2]; // get accelerometer value along the Z axis

            // get g-force
            lastMagnitude = magnitude;
            magnitude = Math.sqrt(accelX * accelX + accelY * accelY + accelZ * accelZ);
            double diff = magnitude - lastMagnitude;
            // Decay keeps older changes with weight 0.9 per sample. Example: resting at 9.81 gives
            // diff 0 and the score falls toward 0; a jump to 15.81 adds 6, so from 0 the score
            // becomes 6, above 4, and motion is reported. Falling magnitudes subtract, so only net
            // increases accumulate.
            shakeScore = shakeScore * 0.9f + diff;

            if (shakeScore > 4.0f) { // enough accumulated change in acceleration counts as motion
                onMotionDetected();
            }
        }
    }

    private static final Object LOCK = new Object();

    private void onMotionDetected() {
        // Stops the window at the first detection, so later samples cannot trigger again until a
        // new broadcast reopens it.
        cancelPendingStop();
        if (listener != null) {
            listener.onTriggered();
        }

        // LOCK is static, so the check and the recording are serialized across all instances and
        // two detections cannot both pass the one-minute check.
        synchronized (LOCK) {
            long lastTime = getLastSyncTime();
            if ((System.currentTimeMillis() - lastTime) < 60 * 1000) { // not too fast!
                return;
            }

            ActivityRecord activityRecord = createSyncTask();
            RecognitionDao.getInstance().insert(service, activityRecord);
            sendWakeUpEvent();

            SyncScheduler.sync(service, true, false, Consts.SyncSource.WakeUp);
            // This timestamp is what the one-minute check here and the six-hour check in
            // shouldSync read.
            PreferencesManager.getInstance(service).setLastWokeUpRecorded(System.currentTimeMillis());

            ArrayList<ActivityRecord> activityRecords = new ArrayList<>();
            activityRecords.add(activityRecord);
            EventTracker.getInstance(service).handleActivityUpdate(activityRecords);
        }
    }

    // last synced or first time 08:00 today
    private long getLastSyncTime() {
        long lastTime = PreferencesManager.getInstance(service).getLastWokeUpRecorded();
        // -1 means no wake-up stored yet; the seed keeps the current minutes and seconds, changes
        // only the hour to 8, and is saved so later calls return it.
        if (lastTime == -1) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            lastTime = calendar.getTimeInMillis();
            PreferencesManager.getInstance(service).setLastWokeUpRecorded(lastTime);
        }
        return lastTime;
    }

    private void sendWakeUpEvent() {
        Event event = new Event();
        event.setCategory("userWokeUp");
        event.setTimestamp(System.currentTimeMillis() / 1000);
        event.setName("E0033");
        EventTracker.getInstance(service).onEventReceived(event, true, false);
    }

    private ActivityRecord createSyncTask() {
        // Confidence 100 and source "accelerometer"; the priority comes from the recognizer client
        // built in the constructor.
        ActivityRecord activityRecord = new ActivityRecord(service, gmsClient.getPriority(), 100, "accelerometer");
        return activityRecord;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public interface TriggerListener {
        void onTriggered();
    }
}
