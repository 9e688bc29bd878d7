/*
 * State of the pre-Lollipop retry alarm: the system alarm service, the current pending intent and
 * intent, and the attempt count used for back-off.
 */
package com.lorvivel.command;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class PushRequestAlarm {
    AlarmManager alarmManager;
    PendingIntent pendingIntent;
    Intent intent;
    long retryCount;

    public PushRequestAlarm(Context ctx) {
        this.alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        this.retryCount = 0;
    }
}
