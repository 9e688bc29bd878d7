package com.lorvivel.android.authentication;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class AlarmPushScheduler {
    private AlarmManager alarmManager;
    private Intent retryIntent;
    private PendingIntent retryPendingIntent;
    private long failureCount;

    public AlarmPushScheduler(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        failureCount = 0;
    }

    public void schedule(Context context, String requestCode) {
        failureCount++;

        if (retryPendingIntent != null) {
            alarmManager.cancel(retryPendingIntent);
        }

        retryIntent = new Intent(context, PushRequestReceiver.class);
        retryIntent.setAction("action.alarm.retry_push_request");
        retryIntent.putExtra("REQUEST_CODE", requestCode);
        retryPendingIntent = PendingIntent.getBroadcast(context, 0, retryIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.set(
                AlarmManager.ELAPSED_REALTIME,
                computeBackoffDelay(),
                retryPendingIntent);
    }

    public void cancel() {
        failureCount = 0;
        if (retryPendingIntent != null) {
            alarmManager.cancel(retryPendingIntent);
        }
    }

    // Doubles the delay after every scheduled attempt
    private long computeBackoffDelay() {
        long delay = 180000L * (long) Math.pow(2, failureCount - 1);
        return SystemClock.elapsedRealtime() + delay;
    }
}
