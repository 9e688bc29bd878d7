/*
 * Takes ACTIVITY_DATA JSON from each incoming intent, turns it into an ActivityRecord, and makes
 * sure a single one-shot task is scheduled for the next minute boundary. When that task fires, it
 * clears the running flag and starts ActivityRecognitionIntentService with ACTIVITY_TIMER_DONE
 * set. The timerRunning flag is shared by the intent-handling path and the executor thread, so
 * records arriving within the same minute are grouped under one timer. onDestroy cancels any
 * pending task and drops the executor so a later start builds a new one.
 */
package com.lorvivel.android.service.activity;

import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.lorvivel.android.service.BaseService;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.ActivityRecord;

import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * This class starts a one-minute timer using {@link ScheduledExecutorService}; when it ends,
 * {@code ActivityRecognitionIntentService} is started
 */
public class ActivityRecognitionTimerService extends BaseService {

    private ScheduledExecutorService timerExecutor;
    /**
     * Set when the minute task is scheduled and cleared when it runs or the service is destroyed;
     * while it is true, later records schedule nothing.
     */
    boolean timerRunning = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void processIntent(Intent intent) {
        if (intent != null && intent.hasExtra("ACTIVITY_DATA")) {
            String jsonData = intent.getStringExtra("ACTIVITY_DATA");

            try {
                // A malformed JSON string throws here, so control jumps to the catch block and no
                // timer is scheduled for that intent.
                new ActivityRecord(getApplicationContext(),new JSONObject(jsonData));

                //start timer if it hasn't started yet
                if (!timerRunning) {

                    //delay until the start of the next minute
                    final long currentTimeMillis = System.currentTimeMillis();
                    final Calendar arrivalCalendar = Calendar.getInstance();
                    arrivalCalendar.setTimeInMillis(currentTimeMillis);
                    arrivalCalendar.set(Calendar.SECOND, 0);
                    arrivalCalendar.set(Calendar.MILLISECOND, 0);
                    arrivalCalendar.add(Calendar.MINUTE, 1);
                    // The delay is measured up to the next whole minute. For example, an arrival
                    // at 10:15:42.300 truncates to 10:15:00.000, adds one minute to get
                    // 10:16:00.000, and gives a delay of 17700 ms.
                    long initialDelay = arrivalCalendar.getTimeInMillis() - currentTimeMillis;


                    timerRunning = true;

                    //handle minute time window timer
                    if (timerExecutor == null) {
                        // A single-thread scheduler is created lazily and reused for every later
                        // minute window until onDestroy discards it.
                        timerExecutor = Executors.newScheduledThreadPool(1);
                    }

                    timerExecutor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            // The flag is cleared before the intent is sent, so a record that
                            // arrives after this point starts a fresh window.
                            timerRunning = false;

                            //notify ActivityRecognitionIntentService that the minute timer is done
                            final Intent setHeartbeatIntent = new Intent(getApplicationContext(), ActivityRecognitionIntentService.class);
                            setHeartbeatIntent.putExtra("ACTIVITY_TIMER_DONE", true);
                            startService(setHeartbeatIntent);
                        }
                    }, initialDelay, TimeUnit.MILLISECONDS);

                }
            } catch (Exception e) {
                // The throwable is logged under the name onStartCommand() even though it was
                // raised inside processIntent.
                Logger.logThrowable(getApplicationContext(), Logger.Level.WARNING, Logger.Category.SERVICE, this.getClass().getSimpleName(), "onStartCommand()", e);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timerRunning = false;
        if (timerExecutor != null) {
            // shutdownNow cancels a pending minute task, so no ACTIVITY_TIMER_DONE intent is sent
            // after the service is gone.
            timerExecutor.shutdownNow();
            timerExecutor = null;
        }
    }
}
