/*
 * Collects activity-recognition events into a pending list kept in shared preferences and writes
 * that list to the recognition table and ActivityStore at the next minute boundary. Each incoming
 * event is checked, recorded as the latest activity time, added to the saved list and sent as JSON
 * to ActivityRecognitionTimerService. That service later starts this one again with
 * ACTIVITY_TIMER_DONE set. The intent then runs onTimerFinished, which picks the newest pending
 * event, writes out the whole list and stores that event's timestamp. The list and minute
 * timestamp are reloaded from preferences on each intent, so they survive this service being
 * destroyed between intents.
 */
package com.lorvivel.android.service.activity;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lorvivel.android.database.RecognitionTableHandler;
import com.lorvivel.android.object.wakeup.StepsWakeupDetector;
import com.lorvivel.android.utils.ActivityJsonUtils;
import com.lorvivel.android.utils.ActivityStore;
import com.lorvivel.android.utils.AppStateHelper;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.gms.ActivityIntentParser;
import com.lorvivel.command.ActivityData;
import com.lorvivel.command.SettingsStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ActivityRecognitionIntentService extends IntentService {

    /**
     * In-memory copy of the saved pending list; it is replaced from preferences before each use
     * and saved back after each change.
     */
    private ArrayList<ActivityData> pendingActivities = new ArrayList<>();
    /**
     * Preference key holding the timestamp of the event chosen when the last minute ended.
     */
    private final String currentMinuteKey = "KEY_CURRENT_MINUTE_TIMESTAMP";
    private Logger logger;

    @Override
    public void onCreate() {
        super.onCreate();

        logger = Logger.getInstance(getApplicationContext());
    }

    public ActivityRecognitionIntentService() {
        super(ActivityRecognitionIntentService.class.getSimpleName());
    }

    /**
     * Only a starting value; onHandleIntent and onTimerFinished overwrite it from preferences or
     * from the chosen event.
     */
    private long lastMinuteTimestamp=System.currentTimeMillis();

    /**
     * Uses commit, so the time is on disk before the rest of the intent runs.
     */
    public static void saveLastNotStillTime(Context context, long lastTime){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong("com.lorvivel.android.KEY_LAST_TIME_NOT_STILL_ACTIVITY_WAS_DETECTED", lastTime).commit();
    }

    /**
     * With nothing stored this returns the current time, so a missing value reads as "not still
     * just now".
     */
    public static long getLastNotStillTime(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("com.lorvivel.android.KEY_LAST_TIME_NOT_STILL_ACTIVITY_WAS_DETECTED", System.currentTimeMillis());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Logged-out users get nothing recorded, and this check comes even before the timer-done
        // case.
        if(!AppStateHelper.isLoggedIn(getApplicationContext())){
            logger.log(Logger.Level.WARNING, Logger.Category.SERVICE, Logger.Type.AR, getClass().getSimpleName(),
                    "onHandleIntent()", "User logged out");
            return;
        }

        if (intent == null) {
            logger.log(Logger.Level.WARNING, Logger.Category.SERVICE, Logger.Type.AR, getClass().getSimpleName(),
                    "onHandleIntent()", "Received nullable intent (Activity Recognition)");
            return;
        }

        // The timer service sets this flag; such intents carry no activity and only end the
        // current minute.
        boolean isTimerDone = intent.getBooleanExtra("ACTIVITY_TIMER_DONE", false);
        if (isTimerDone) {
            logger.log(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.AR, getClass().getSimpleName(),
                    "onHandleIntent()", "Finished running timer");
            onTimerFinished();
            return;
        }

        // Reload both values because an IntentService instance may be new for this intent.
        pendingActivities = loadActivitiesFromPrefs();
        lastMinuteTimestamp = SettingsStore.get(this).getPreferences().getLong(currentMinuteKey, System.currentTimeMillis());

        ActivityIntentParser activityParser = new ActivityIntentParser(getApplicationContext(), null);
        ActivityData activityData = activityParser.parse(intent);
        if (activityData == null) {
            logger.log(Logger.Level.WARNING, Logger.Category.SERVICE, Logger.Type.AR, getClass().getSimpleName(),
                    "onHandleIntent()", "Can't extract activity from intent");
            return;
        }

        // A missing name or a zero timestamp marks an event that is dropped before any state or
        // preference changes.
        if (TextUtils.isEmpty(activityData.name) || activityData.timestamp == 0) {
            logger.log(Logger.Level.WARNING, Logger.Category.SERVICE, Logger.Type.AR, getClass().getSimpleName(),
                    "onHandleIntent()", "Detected activity isn't valid");
            return;
        }

        // Only non-still activity moves the "last not still" time forward, and it uses the receive
        // time, not the event timestamp.
        if(!activityParser.isStill(activityData.activityType)){
            saveLastNotStillTime(this, System.currentTimeMillis());
        }

        // Seconds are multiplied by 1000L so the stored value is in milliseconds.
        SettingsStore.get(this).setLastActivityTime(activityData.getTimestampSeconds() * 1000L);
        StepsWakeupDetector.getInstance().checkAndWakeup(getApplicationContext(),activityData);

        String text = "AR minute event: " + activityData.name;
        logger.log(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.AR, getClass().getSimpleName(), "onHandleIntent()", text);


        // If the JSON conversion fails the timer is not started for this event, but the event is
        // still added to the pending list below.
        Intent arTimerIntent = new Intent(getApplicationContext(), ActivityRecognitionTimerService.class);
        try {
            arTimerIntent.putExtra("ACTIVITY_DATA", activityData.toJson().toString());
            getApplicationContext().startService(arTimerIntent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        pendingActivities.add(activityData);
        saveActivitiesToPrefs(pendingActivities);

        // Stores the minute timestamp as loaded at the top, or the current time if none was stored
        // yet.
        SettingsStore.get(this).getEditor().putLong(currentMinuteKey, lastMinuteTimestamp).commit();
    }

    /**
     * Order matters: the pending list is written out and cleared before the new minute timestamp
     * is saved.
     */
    private void updateLastMinute(ActivityData activityData) {
        flushPendingActivities();
        lastMinuteTimestamp = activityData.timestamp;
        SettingsStore.get(this).getEditor().putLong(currentMinuteKey, lastMinuteTimestamp).commit();
    }

    /**
     * A snapshot of the list goes to both stores, so clearing the live list afterwards does not
     * empty what they received.
     */
    private void flushPendingActivities() {
        if (pendingActivities.size() != 0) {
            ArrayList<ActivityData> pendingActivitiesCopy = ActivityJsonUtils.snapshot(pendingActivities);
            storeActivities(pendingActivitiesCopy);
            ActivityStore.getInstance(getApplicationContext()).save(pendingActivitiesCopy);
        }

        // Clears and saves the empty list even if it was already empty, so the next minute starts
        // fresh.
        pendingActivities.clear();
        saveActivitiesToPrefs(pendingActivities);
    }

    private void storeActivities(ArrayList<ActivityData> activityDataArrayList) {
        for (ActivityData activityData : activityDataArrayList) {
            RecognitionTableHandler.getInstance().insertRecognition(this, activityData);
        }
    }

    /**
     * Despite its name, this key holds the pending activities as a JSON array string.
     */
    private final String legacyMinuteKey = "KET_CURRENT_MINUTE_TIMESTAMP";

    private void saveActivitiesToPrefs(ArrayList<ActivityData> arrayList) {
        try {
            SharedPreferences.Editor editor = SettingsStore.get(this).getEditor();
            editor.putString(legacyMinuteKey, ActivityJsonUtils.toJsonArray(arrayList, null).toString()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns an empty list when nothing is stored or the stored text is not a valid JSON array.
     */
    private ArrayList<ActivityData> loadActivitiesFromPrefs() {
        SharedPreferences pref = SettingsStore.get(this).getPreferences();
        String confidence = pref.getString(legacyMinuteKey, null);

        if (confidence == null) {
            return new ArrayList<>();
        }

        try {
            JSONArray jsonArray = new JSONArray(confidence);
            return ActivityJsonUtils.fromJsonArray(this, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Picks the event with the largest timestamp. With timestamps 100, 250, 180 the result is 250.
     * On a tie the first one wins, because the test is strictly greater.
     */
    public void onTimerFinished() {
        pendingActivities = loadActivitiesFromPrefs();
        if(pendingActivities == null || pendingActivities.isEmpty()) {
            return;
        }
        ActivityData result = pendingActivities.get(0);

        StringBuilder text = new StringBuilder("Current list "+pendingActivities.size());
        for (int i = 0; i < pendingActivities.size(); i++) {
            ActivityData item = pendingActivities.get(i);
            text.append(", " + item.getLabel() + " : " + item.timestamp);
            if(item.timestamp > result.timestamp) {
                result = item;
            }
        }

        logger.log(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.AR, getClass().getSimpleName(), "onActivityTimerFinish()", text.toString());
        updateLastMinute(result);
    }
}
