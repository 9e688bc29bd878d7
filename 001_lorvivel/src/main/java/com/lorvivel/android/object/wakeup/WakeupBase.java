/*
 * Decides whether a wake-up should be reported today and records one once it is detected.
 * shouldWakeUp answers true only between 4:00 and 11:59 local time, and when it does it stores the
 * current time in UserSession as the last wake-up, so further calls that day return false.
 * handleWakeUpDetected stores the activity record, logs a userWokeUp event, asks for a server sync
 * and hands the record to the tracker. Each step writes a debug line through logStateChange.
 */
package com.lorvivel.android.object.wakeup;

import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.command.ActivityRecord;
import com.lorvivel.command.DateUtils;
import com.lorvivel.command.RatatouilleTracker;
import com.lorvivel.command.UserSession;
import com.lorvivel.command.RecognitionTableHandler;
import com.lorvivel.command.Event;
import com.lorvivel.command.TimestampPrefs;

import java.util.ArrayList;
import java.util.Calendar;

public class WakeupBase {
    public final void handleWakeUpDetected(Context context, ActivityRecord activityRecord) {
        logStateChange(context, Logger.Category.DEFAULT, StateValues.generateWakeup, "onWakeUpDetected()");

        RecognitionTableHandler.getInstance().insertRecognition(context, activityRecord);
        Event event = new Event();
        event.name = "userWokeUp";
        // Timestamp is in seconds, e.g. 1700000000123 ms becomes 1700000000.
        event.timestamp = System.currentTimeMillis() / 1000L;
        event.id = "E0033";
        RatatouilleTracker.getInstance(context).insertEvent(event, false);
        TimestampPrefs.syncWithServerIfNecessary(context, true, SyncSource.WakeUp, null);
        // The tracker takes a list, so the single record is wrapped in one.
        ArrayList<ActivityRecord> activityRecords = new ArrayList<>();
        activityRecords.add(activityRecord);
        RatatouilleTracker.getInstance(context).updateActivityChannelData2(activityRecords);
    }

    public final boolean shouldWakeUp(Context context) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        int currentHour = c.get(Calendar.HOUR_OF_DAY);
        // Hours 4 through 11 pass; e.g. 3:59 gives hour 3 and 12:00 gives hour 12, both returning
        // false without touching stored state.
        if (currentHour >= 4 && currentHour < 12) {
            logStateChange(context, Logger.Category.DEFAULT, StateValues.inSuspiciousSleepTime_Between4am12pm, "inSuspiciousSleepTime()");
            long lastRecordedTime = UserSession.getInstance(context).getLastTimeWokeUpRecorded();
            // -1 means no wake-up stored yet; the login time, if it falls today, is then used as
            // the starting value.
            if (lastRecordedTime == -1) {
                long loginTime = UserSession.getInstance(context).getLoginTime();
                if (loginTime == -1) {
                    lastRecordedTime = -1;
                } else {
                    if (DateUtils.isToday(loginTime)) {
                        logStateChange(context, Logger.Category.DEFAULT, StateValues.initWakeUpTimeToLoginTime, "getLastTimeWokeUpRecorded()");
                        UserSession.getInstance(context).setLastTimeWokeUpRecorded(loginTime);
                    }
                    // Re-read so the value seeded just above is used; if login was not today the
                    // stored value is read back unchanged.
                    lastRecordedTime = UserSession.getInstance(context).getLastTimeWokeUpRecorded();
                }
            }
            // True when nothing positive is stored or the stored time is from an earlier day.
            boolean shouldWakenUp = lastRecordedTime <= 0 || !DateUtils.isToday(lastRecordedTime);
            logStateChange(context, Logger.Category.DEFAULT, shouldWakenUp ? StateValues.notReceivedWakeupToday : StateValues.receivedWakeupAlready, "inSuspiciousSleepTime()");
            if (shouldWakenUp) {
                // Recording now makes further calls today return false.
                UserSession.getInstance(context).setLastTimeWokeUpRecorded(System.currentTimeMillis());
            }
            return shouldWakenUp;
        } else {
            return false;
        }
    }

    private void logStateChange(Context context, Logger.Category category, StateValues stateValue, String methodName) {
        // Message reads "wakeup : " plus the state name, tagged with the runtime class name so
        // subclasses log under their own name.
        StringBuilder message = new StringBuilder(StateValues.wakeup.name());
        message.append(" : ").append(stateValue);
        Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, category, Logger.Type.WAKEUP, getClass().getSimpleName(), methodName, message.toString());
    }

    public enum StateValues {
        wakeup,
        notReceivedWakeupToday,
        receivedWakeupAlready,
        generateWakeup,
        screenWasTurnedOn,
        inSuspiciousSleepTime_NoARForLast1Hour,
        inSuspiciousSleepTime_Between4am12pm,
        startHighAlertMode,
        finishHighAlertMode,
        initWakeUpTimeToLoginTime
    }
}
