/*
 * Decides whether a detected wake-up should count, and records it when it does. handleWakeup
 * stores the trigger record, posts the userWokeUp analytics event, requests a sync and queues the
 * record in ActivityStore. isSuspiciousSleepTime gates detectors by the hour of day and by the
 * last wake-up time in SettingsStore, which getLastWakeupTime may first seed from a login made
 * today. shouldWakeUp and handleWakeUpDetected do the same work on UserSession and the
 * com.lorvivel.command types, and shouldWakeUp also stores the current time as the day's wake-up.
 * logState tags each log line with the runtime subclass name.
 */
package com.lorvivel.android.object.wakeup;

import android.content.Context;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.DataCollectionUtils;
import com.lorvivel.android.database.RecognitionTableHandler;
import com.lorvivel.android.utils.ActivityStore;
import com.lorvivel.android.utils.DateUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.ActivityData;
import com.lorvivel.command.AnalyticsEvent;
import com.lorvivel.command.SettingsStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WakeupBase {
    protected void handleWakeup(Context context, ActivityData activityData) {
        logState(context, Logger.Category.DEFAULT, StateValues.generateWakeup, "onWakeUpDetected()");
        RecognitionTableHandler.getInstance().insertRecognition(context, activityData);
        reportWokeUp(context);
        DataCollectionUtils.syncWithServerIfNecessary2(context, true, false, Consts.SyncSource.WakeUp);
        // ActivityStore.addActivities takes a list, so the single record is wrapped in a
        // one-element list.
        List<ActivityData> activityDataList = new ArrayList<>();
        activityDataList.add(activityData);
        ActivityStore.getInstance(context).addActivities(activityDataList);
    }

    protected void reportWokeUp(Context context) {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setEventName("userWokeUp");
        // The timestamp is in whole seconds, because integer division by 1000 drops the
        // milliseconds, and not in epoch milliseconds.
        event.setTimestamp(System.currentTimeMillis() / 1000);
        event.setEventCode("E0033");
        ActivityStore.getInstance(context).addEvent(event, true, false);
    }

    protected ActivityData createAccelerometerTrigger(Context context) {
        // Accelerometer triggers use the same type 5 and 100 as the step trigger and differ only
        // in their source label.
        ActivityData activityData = new ActivityData(context, 5, 100, "accelerometer");
        return activityData;
    }

    protected long getLastWakeupTime(Context ctx) {
        // A value of -1 means no wake-up is stored. It is seeded from the login time only when
        // that login happened today. A login from an earlier day leaves it at -1, so -1 is
        // returned.
        if (SettingsStore.getInstance(ctx).getLastWakeupTime() == -1) {
            long lastLoginTime = SettingsStore.getInstance(ctx).getLoginTime();
            if (lastLoginTime == -1) {
                return -1;
            }
            if (DateUtils.isToday(lastLoginTime)) {
                logState(ctx, Logger.Category.DEFAULT, StateValues.initWakeUpTimeToLoginTime, "getLastTimeWokeUpRecorded()");
                SettingsStore.getInstance(ctx).setLastWakeupTime(lastLoginTime);
            }
        }

        // The value is read back from the store, so the seeded and unseeded paths return the same
        // stored value.
        return SettingsStore.getInstance(ctx).getLastWakeupTime();
    }

    protected boolean isSuspiciousSleepTime(Context ctx) {

        Calendar myCalendar = Calendar.getInstance();
        myCalendar.setTimeInMillis(System.currentTimeMillis());
        int hour = myCalendar.get(Calendar.HOUR_OF_DAY);

        // The window is 4:00 up to but not including 12:00, in the device's local time zone. At
        // 3:59 or 12:00 the method returns false without reading any stored state.
        if (hour < 4 || hour >= 12) {
            return false;
        }

        logState(ctx, Logger.Category.DEFAULT, StateValues.inSuspiciousSleepTime_Between4am12pm, "inSuspiciousSleepTime()");

        // If we received a wake up report today, don't check any further. We are no longer in a sleeping state.
        long timeRegisteredTodayWakeup = getLastWakeupTime(ctx);
        // A stored value of 0 or -1 counts as no wake-up. For example, a value stored yesterday at
        // 8:00 gives true, while one stored today at 6:30 gives false.
        boolean notReceivedWakeupToday = !(timeRegisteredTodayWakeup > 0 && DateUtils.isToday(timeRegisteredTodayWakeup));
        logState(ctx, Logger.Category.DEFAULT, notReceivedWakeupToday ? StateValues.notReceivedWakeupToday : StateValues.receivedWakeupAlready, "inSuspiciousSleepTime()");

        return notReceivedWakeupToday;
    }

    protected void logState(Context ctx, Logger.Category category, StateValues value, String methodName) {
        // Messages read "wakeup : <value>", for example "wakeup : generateWakeup".
        StringBuilder log = new StringBuilder(StateValues.wakeup.name());
        log.append(" : ").append(value);
        // getClass() returns the runtime class, so a subclass's logs carry the subclass name and
        // not WakeupBase.
        Logger.log(ctx.getApplicationContext(), Logger.Level.DEBUG, category, Logger.Type.WAKEUP, getClass().getSimpleName(), methodName, log.toString());
    }

    public enum StateValues {
        wakeup, notReceivedWakeupToday, receivedWakeupAlready,
        generateWakeup, screenWasTurnedOn, inSuspiciousSleepTime_NoARForLast1Hour, inSuspiciousSleepTime_Between4am12pm, startHighAlertMode, finishHighAlertMode, initWakeUpTimeToLoginTime
    }

    /**
     * The wake-up path of the 001 triggers (WakeupTriggers, the activity and screen receivers):
     * stores the trigger record, reports the userWokeUp event (E0033) to the detection engine,
     * syncs with source WakeUp and hands the record to the engine's activity channel.
     */
    public final void handleWakeUpDetected(Context context, com.lorvivel.command.ActivityRecord activityRecord) {
        logState(context, Logger.Category.DEFAULT, StateValues.generateWakeup, "onWakeUpDetected()");
        com.lorvivel.command.RecognitionTableHandler.insertRecognition(context, activityRecord);
        com.lorvivel.command.Event event = new com.lorvivel.command.Event();
        event.source = "userWokeUp";
        // As in reportWokeUp, the timestamp is in seconds.
        event.timestamp = System.currentTimeMillis() / 1000L;
        event.eventType = "E0033";
        com.lorvivel.command.RatatouilleTracker.getInstance(context).onUpdateOnEvent2(event, false);
        com.lorvivel.command.TimestampPrefs.syncWithServerIfNecessary(context, true, Consts.SyncSource.WakeUp, null);
        // The activity channel takes a list, so the single record is wrapped in a one-element
        // list.
        ArrayList<com.lorvivel.command.ActivityRecord> activityRecords = new ArrayList<>();
        activityRecords.add(activityRecord);
        com.lorvivel.command.RatatouilleTracker.getInstance(context).updateActivityChannelData2(activityRecords);
    }

    /**
     * True between 4 am and noon when no wake-up was recorded today (the login time counts as
     * one); a true answer records now as the day's wake-up.
     */
    public final boolean shouldWakeUp(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour < 4 || hour >= 12) {
            return false;
        }
        logState(context, Logger.Category.DEFAULT, StateValues.inSuspiciousSleepTime_Between4am12pm, "inSuspiciousSleepTime()");
        com.lorvivel.command.UserSession session = com.lorvivel.command.UserSession.getInstance(context);
        long lastRecordedTime = session.getLastTimeWokeUpRecorded();
        // The seed is applied only when nothing is recorded and the login was today. The local
        // variable is updated too, so the check below sees the login time at once.
        if (lastRecordedTime == -1 && session.getLoginTime() != -1 && DateUtils.isToday(session.getLoginTime())) {
            logState(context, Logger.Category.DEFAULT, StateValues.initWakeUpTimeToLoginTime, "getLastTimeWokeUpRecorded()");
            session.setLastTimeWokeUpRecorded(session.getLoginTime());
            lastRecordedTime = session.getLoginTime();
        }
        // Unlike isSuspiciousSleepTime, a true result stores now as the wake-up. For example, a
        // call at 7:00 returns true and stores 7:00, and a call at 7:05 then returns false.
        boolean shouldWakenUp = lastRecordedTime <= 0 || !DateUtils.isToday(lastRecordedTime);
        logState(context, Logger.Category.DEFAULT, shouldWakenUp ? StateValues.notReceivedWakeupToday : StateValues.receivedWakeupAlready, "inSuspiciousSleepTime()");
        if (shouldWakenUp) {
            session.setLastTimeWokeUpRecorded(System.currentTimeMillis());
        }
        return shouldWakenUp;
    }
}
