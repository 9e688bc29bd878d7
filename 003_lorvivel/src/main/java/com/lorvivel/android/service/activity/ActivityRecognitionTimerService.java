/*
 * Takes each activity event as JSON from ActivityRecognitionIntentService and, when no timer is
 * pending, schedules a single task for the next whole minute. When the task fires it clears the
 * flag and starts the intent service with ACTIVITY_TIMER_DONE. Later events in the same minute
 * therefore only join that service's pending list and add no timers.
 */
package com.lorvivel.android.service.activity;

import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.lorvivel.android.service.BaseService;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.ActivityData;

import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * A timer service to get the AR event every minute.
 */
public class ActivityRecognitionTimerService extends BaseService {
    private ScheduledExecutorService scheduler;
    /**
     * Set before the task is scheduled and cleared when it fires or the service is destroyed; it
     * keeps at most one timer pending.
     */
    private boolean timerRunning = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void onActivityDataReceived(ActivityData detectedActivity) {

        if(!timerRunning) {
            long now = System.currentTimeMillis();
            // Example: at 10:15:42.300 the boundary is 10:16:00.000, so the delay is 17,700 ms.
            long minuteBoundary = nextMinuteBoundary(now);
            scheduleTimer(minuteBoundary - now);
        }
    }

    private void notifyTimerDone() {
        // Cleared before the intent service starts, so the next event after this point schedules a
        // new timer.
        timerRunning = false;

        Intent intent = new Intent(getApplicationContext(), ActivityRecognitionIntentService.class);
        intent.putExtra("ACTIVITY_TIMER_DONE", true);
        startService(intent);
    }

    /**
     * Drops seconds and milliseconds, then adds one minute; at exactly 10:15:00.000 this gives
     * 10:16:00.000, a full minute later.
     */
    private long nextMinuteBoundary(long now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MINUTE, 1);
        return calendar.getTimeInMillis();
    }

    private void scheduleTimer(long delayMillis) {
        timerRunning = true;
        // The executor is made on first use and reused afterwards; onDestroy shuts it down, so a
        // later timer makes a new one.
        if(scheduler == null) {
            scheduler = Executors.newScheduledThreadPool(1);
        }

        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                notifyTimerDone();
            }
        }, delayMillis,  TimeUnit.MILLISECONDS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timerRunning = false;

        if(scheduler != null) {
            // Cancels a pending task, so no timer-done intent is sent after the service is
            // destroyed.
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    @Override
    protected void handleCommand(Intent intent) {
        if(intent == null) return;
        // A missing or malformed JSON string throws inside the try and is only logged.
        String activityLabel = intent.getStringExtra("ACTIVITY_DATA");
        try{
            ActivityData item = new ActivityData(getApplicationContext(), new JSONObject(activityLabel));
            onActivityDataReceived(item);
        }catch (Exception e){
            Logger.log(getApplicationContext(), Logger.Level.WARNING, Logger.Category.SERVICE,
                    getClass().getSimpleName(), "onStartCommand()", e);
        }
    }
}
