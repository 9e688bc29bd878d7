/*
 * Handles activity-recognition broadcasts from Google Play services. It first makes sure a steps
 * provider is registered and records the receipt with a SystemMonitor. When a session is active,
 * it turns the intent's result into an ActivityRecord through extractActivity. It then throttles
 * database inserts using two default SharedPreferences entries (the last store time and the last
 * detected type), pushes stored records to the tracker channel, saves steps and may trigger
 * wake-up handling. The last detected type is written at the end of each processed result, so the
 * next broadcast compares against it.
 */
package com.lorvivel.core.data.collectors.receivers;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.core.monitoring.MonitorAction;
import com.lorvivel.core.monitoring.SystemMonitor;
import com.lorvivel.ratatouille.channels.ActivityRecognitionChannelData;
import com.lorvivel.ratatouille.channels.RatatouilleChannelName;
import com.lorvivel.command.ActivityRecord;
import com.lorvivel.command.DataProviderRegistry;
import com.lorvivel.command.EventBroadcasts;
import com.lorvivel.command.RatatouilleTracker;
import com.lorvivel.command.RecognitionTableHandler;
import com.lorvivel.command.StepsCollector;
import com.lorvivel.command.StepsDataProvider;
import com.lorvivel.command.WakeupTriggers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleARReceiver extends BroadcastReceiver {

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onReceive(Context context, Intent intent) {
        // A StepsDataProvider is registered only when requestSync for STEPS returns a non-zero
        // result, and this happens before any other work in the receiver.
        if (DataProviderRegistry.getInstance().requestSync(true, DataProvider.DataType.STEPS, null) != 0) {
            DataProviderRegistry.register(new StepsDataProvider(context.getApplicationContext()));
        }

        // The monitor marks this receipt as an AR data-collection action. setFailed is called for
        // a null intent or a missing session, and succeed is called only when a record is actually
        // inserted below.
        SystemMonitor systemMonitor;
        (systemMonitor = new SystemMonitor()).recordAction(MonitorAction.DATA_COLLECTION, SystemMonitor.ActionType.AR);

        Logger logger;
        (logger = Logger.getInstance(context)).log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.AR, "GoogleARReceiver",
                "onReceive()", intent.getAction());

        if (intent == null) {
            logger.log(Logger.Level.WARNING, Logger.Category.DATA, Logger.Type.AR,
                    "GoogleARReceiver", "onReceive()", "Received nullable intent (Activity Recognition)");
            systemMonitor.setFailed("Received null intent", 1234, SystemMonitor.Info.NO_DATA);

        } else if (!EventBroadcasts.hasActiveSession(context.getApplicationContext())) {
            logger.log(Logger.Level.WARNING, Logger.Category.DATA, Logger.Type.AR,
                    "GoogleARReceiver", "onReceive()", "User logged out");
            systemMonitor.setFailed("User not logged in", 1234, SystemMonitor.Info.NOT_LOGGED_IN);

        } else {
            ActivityRecord activityRecord;
            // extractActivity returns null when the intent carries no result or extraction throws.
            // In that case nothing below runs, so no preference is updated.
            if ((activityRecord = extractActivity(context.getApplicationContext(), intent)) != null) {

                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                // The flag is only ever cleared here, and only when it is already true and
                // fine location permission is granted.
                if (sharedPrefs.getBoolean("KEY_LOC_GOOGLE_API_CLIENT_FAILED", false)) {
                    if (ActivityCompat.checkSelfPermission(context.getApplicationContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // commit writes synchronously, unlike the apply calls used for the other
                        // keys.
                        sharedPrefs.edit().putBoolean("KEY_LOC_GOOGLE_API_CLIENT_FAILED", false).commit();
                    }
                }

                // Insert activity into DB only every 60 seconds or if the type is different
                long l = sharedPrefs.getLong("LAST_ACTIVITY_STORING_TIME", System.currentTimeMillis());
                // A missing store time defaults to the current time, so on the first run timeDiff
                // is about 0 and only a type change triggers an insert. For example, if the last
                // store was 45000 ms ago and the type is unchanged, the insert is skipped; at
                // 60000 ms or more it is inserted.
                long timeDiff = System.currentTimeMillis() - l;
                // When no type has been stored yet, the comparison uses the default 3, so a first
                // record of type 3 does not count as a change.
                boolean activityTypeChanged = sharedPrefs.getInt("KEY_LAST_ACTIVITY_DETECTED", 3) != activityRecord.activityType;
                if (timeDiff >= 60000L || activityTypeChanged) {
                    RecognitionTableHandler.getInstance();
                    RecognitionTableHandler.insertRecognition(context.getApplicationContext(), activityRecord);
                    systemMonitor.succeed(context, SystemMonitor.Info.COMPLETE);

                    // The record is pushed to the ActivityRecognition channel. If the tracker has
                    // no ratatouille instance, an error is logged instead, and the insert above
                    // still counts as success.
                    RatatouilleTracker tracker = RatatouilleTracker.getInstance(context.getApplicationContext());
                    if (tracker.ratatouille != null) {
                        tracker.ratatouille.updateChannelData(RatatouilleChannelName.ActivityRecognition,
                                new ActivityRecognitionChannelData(RatatouilleTracker.toActivityRecognitionData(activityRecord)), null);
                    } else {
                        Logger.logMessage(tracker.context.getApplicationContext(), Logger.Level.ERROR, Logger.Category.DEFAULT,
                                Logger.Type.RAT, "Tracker", "updateActivityChannelData()",
                                "Ratatouille instance is null, cannot perform action");
                    }
                    // The store time is updated only after an insert, so the 60-second window is
                    // measured from the last stored record, not the last received one.
                    sharedPrefs.edit().putLong("LAST_ACTIVITY_STORING_TIME", System.currentTimeMillis()).apply();
                }

                // Steps are saved for every extracted record, whether or not the insert was
                // throttled.
                StepsCollector.saveSteps(context.getApplicationContext());
                // Any type other than 3 refreshes this timestamp, and a type 3 record leaves it
                // unchanged.
                if (activityRecord.activityType != 3) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putLong("com.lorvivel.android.KEY_LAST_TIME_NOT_STILL_ACTIVITY_WAS_DETECTED", System.currentTimeMillis())
                            .apply();
                }

                WakeupTriggers wakeupTriggers = WakeupTriggers.getInstance();
                // Wake-up handling is considered only for types 2, 5, 7 and 4, and only when
                // shouldWakeUp agrees.
                if ((activityRecord.activityType == 2 ||
                        activityRecord.activityType == 5 ||
                        activityRecord.activityType == 7 ||
                        activityRecord.activityType == 4)
                        && wakeupTriggers.shouldWakeUp(context.getApplicationContext())) {
                    wakeupTriggers.handleWakeUpDetected(context.getApplicationContext(), activityRecord);
                }

                // The type is written even when the insert was skipped, so the change check at the
                // next broadcast always compares against the latest received type.
                sharedPrefs.edit().putInt("KEY_LAST_ACTIVITY_DETECTED", activityRecord.activityType).apply();

            }
        }

    }

    /**
     * Builds the record from the most probable activity. When more than one candidate exists, it
     * adds a JSON entry per probable activity, and for ON_FOOT it attaches the walking and running
     * candidates as sub-activities. Any exception is logged and null is returned.
     */
    private static ActivityRecord extractActivity(Context context, Intent intent) {
        if (intent == null) {
            return null;
        }
        try {
            if (!ActivityRecognitionResult.hasResult(intent)) {
                return null;
            }

            ActivityRecognitionResult activityRecognitionResult;
            List<DetectedActivity> probableActivities = (activityRecognitionResult = ActivityRecognitionResult.extractResult(intent))
                    .getProbableActivities();
            DetectedActivity activity = activityRecognitionResult.getMostProbableActivity();

            ActivityRecord activityRecord = ActivityRecord.create(context, activity.getType(), activity.getConfidence());

            // A list with a single candidate leaves probableActivities empty. Each entry holds
            // name, activity_type and confidence; if a put fails, the partly filled object is
            // still appended.
            if (probableActivities != null && probableActivities.size() > 1) {
                if (probableActivities != null && !probableActivities.isEmpty()) {
                    for (DetectedActivity detectedActivity : probableActivities) {

                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("name", ActivityRecord.typeName(detectedActivity.getType()));
                            jsonObject.put("activity_type", detectedActivity.getType());
                            jsonObject.put("confidence", detectedActivity.getConfidence());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        activityRecord.probableActivities.put(jsonObject);
                    }
                }
            }

            Logger.logMessage(context, Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.AR,
                    "GoogleARReceiver", "extractActivity()",
                    activityRecord.startTime + " : " + activity.getType());

            // For on-foot detections keep the walking / running candidates as sub-activities
            if (activity.getType() == DetectedActivity.ON_FOOT) {
                // The sub-activity list is set even when no walking or running candidate exists,
                // giving ON_FOOT records an empty list.
                ArrayList<ActivityRecord> subActivities = new ArrayList<ActivityRecord>();
                if (probableActivities != null) {
                    for (DetectedActivity sub : probableActivities) {
                        if (sub.getType() == DetectedActivity.RUNNING || sub.getType() == DetectedActivity.WALKING) {
                            subActivities.add(ActivityRecord.create(context, sub.getType(), sub.getConfidence()));
                        }
                    }
                }
                activityRecord.setSubActivities(subActivities);
            }
            return activityRecord;
        } catch (Exception e) {
            Logger.getInstance(context).logException(Logger.Level.ERROR, Logger.Category.RECEIVER, "GoogleARReceiver",
                    "extractActivity()", e);
            return null;
        }
    }
}
