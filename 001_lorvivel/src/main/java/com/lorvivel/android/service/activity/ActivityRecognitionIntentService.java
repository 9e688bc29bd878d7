/*
 * Runs as the IntentService that the minute timer in ActivityRecognitionTimerService starts with
 * an ACTIVITY_TIMER_DONE extra. It gets its logger from the application context in onCreate, and
 * each start intent is handled on the service's own worker thread.
 */
package com.lorvivel.android.service.activity;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.ActivityRecord;

import java.util.ArrayList;

/**
 * Started by {@code ActivityRecognitionTimerService} when its minute timer ends.
 */
public class ActivityRecognitionIntentService extends IntentService {

    private final String keyCurrentMinuteTimestamp = "KEY_CURRENT_MINUTE_TIMESTAMP";
    private final String legacyMinuteTimestampKey = "KET_CURRENT_MINUTE_TIMESTAMP";

    /**
     * Captured when the instance is constructed, so it marks roughly when the service object was
     * created and not when an intent arrived.
     */
    private long startTimeMillis = System.currentTimeMillis();

    private ArrayList<ActivityRecord> activityDataList = new ArrayList<>();


    private Logger logger;

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate instead of at field initialisation because the application context
        // is only usable once the service is attached.
        logger = Logger.getInstance(getApplicationContext());
    }

    public ActivityRecognitionIntentService() {
        // The name given to IntentService is used to name its background worker thread.
        super(ActivityRecognitionIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

}
