package com.lorvivel.core.data.collectors.receivers;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.database.DeviceStateStore;

/**
 * Logs the trigger time of the next alarm clock each time the system reports that it changed.
 */
public class AlarmClockReceiver extends BroadcastReceiver {

    /**
     * getNextAlarmClock and AlarmClockInfo exist only from API 21, so this must not run below it.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action != null) {
            if (action.equals(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED)) {
                AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    AlarmManager.AlarmClockInfo alarmClockInfo = alarmManager.getNextAlarmClock();
                    // Null when no alarm clock is set; then nothing is logged, so removing the
                    // last alarm produces no event.
                    if (alarmClockInfo != null) {
                        // Wall-clock time in epoch milliseconds, logged as its decimal string,
                        // e.g. "1500000000000".
                        long nextAlarmClock = alarmClockInfo.getTriggerTime();
                        DeviceStateStore.getInstance().insertState(context.getApplicationContext(),
                                "nextAlarm", String.valueOf(nextAlarmClock), Consts.Source.onChange.name());
                        Logger.getInstance(context.getApplicationContext()).write(Logger.Level.DEBUG,
                                Logger.Category.RECEIVER, Logger.Type.DEFAULT,
                                "AlarmClockReceiver", "onReceive()", "NEXT ALARM IS SET TO: " + nextAlarmClock);
                    }
                }
            }
        }
    }
}
