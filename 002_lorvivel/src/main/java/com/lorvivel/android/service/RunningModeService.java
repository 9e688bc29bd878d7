package com.lorvivel.android.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.lorvivel.standalonesdk.R;
import com.lorvivel.core.RunningModeTable;

/**
 * Switches running mode from the notification button. The ongoing notification always offers the
 * opposite of the state just logged.
 */
public class RunningModeService extends IntentService {

    public RunningModeService() {
        super("RunningModeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only requests with the running-mode action and its extra are handled; anything else is
        // ignored.
        if (intent == null || !intent.getAction().equals("com.lorvivel.ACTION_RUNNING_MODE") || !intent.hasExtra("com.lorvivel.EXTRA_RUNNING_MODE"))
            return;
        // The extra holds the new state, which is logged with the current time.
        boolean modeStart = intent.getBooleanExtra("com.lorvivel.EXTRA_RUNNING_MODE", false);
        RunningModeTable.getInstance().logMode(this, System.currentTimeMillis(), modeStart);
        // The notification is posted first without the button and again with it about one second
        // later.
        postRunningModeNotification(this, !modeStart, false);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        postRunningModeNotification(this, !modeStart, true);
    }

    /**
     * When running, the notification is shown with its button; otherwise it is removed. Id 1 is
     * shared with every post made here.
     */
    public static void showRunningModeNotification(Context context, boolean isRunning) {

        if (isRunning) {
            postRunningModeNotification(context, isRunning, true);
        } else {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.cancel(1);
        }
    }

    private static void postRunningModeNotification(Context context, boolean modeStart, boolean showTheButton) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_running_mode_notification);

        if (showTheButton) {
            remoteViews.setViewVisibility(R.id.btnSetRunningMode, View.VISIBLE);
            remoteViews.setOnClickPendingIntent(R.id.btnSetRunningMode, createToggleIntent(context, modeStart));
        } else {
            remoteViews.setViewVisibility(R.id.btnSetRunningMode, View.INVISIBLE);
        }

        // modeStart selects the play icon and start text. The button's intent carries the same
        // value.
        remoteViews.setImageViewResource(R.id.btnSetRunningMode, modeStart ? R.drawable.lorvivel_sdk_ic_play : R.drawable.lorvivel_sdk_ic_pause);

        remoteViews.setTextViewText(R.id.txtRunningModeDescription, modeStart ? context.getString(R.string.running_mode_notification_desc_start) : context.getString(R.string.running_mode_notification_desc_stop));
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.lorvivel_sdk_notification_status_icon).setOngoing(true).setContent(remoteViews).setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(1, notificationBuilder.build());
    }

    private static PendingIntent createToggleIntent(Context context, boolean isRunning) {
        Intent intentActionIntent = new Intent(context, RunningModeService.class);
        intentActionIntent.setAction("com.lorvivel.ACTION_RUNNING_MODE");
        intentActionIntent.putExtra("com.lorvivel.EXTRA_RUNNING_MODE", isRunning);

        // Request code 1 with FLAG_CANCEL_CURRENT replaces the previous toggle intent.
        // FLAG_ONE_SHOT lets it fire only once.
        return PendingIntent.getService(context, 1, intentActionIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
