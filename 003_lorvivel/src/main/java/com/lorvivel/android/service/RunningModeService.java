package com.lorvivel.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.lorvivel.android.database.RunningModeStore;
import com.lorvivel.standalonesdk.R;

/**
 * Handles taps on the running mode notification button and keeps notification id 1 up to date.
 */
public class RunningModeService extends IntentService {

    //region Constructors
    public RunningModeService() {
        super("RunningModeService");
    }
    //endregion

    //region Overrided Methods
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action.equals("com.lorvivel.ACTION_RUNNING_MODE")
               && intent.hasExtra("com.lorvivel.EXTRA_RUNNING_MODE")) {
                // The extra carries the mode to store, as placed by
                // createRunningModePendingIntent.
                boolean newStatus = intent.getBooleanExtra("com.lorvivel.EXTRA_RUNNING_MODE", false);
                RunningModeStore.getInstance().setRunningMode(this, System.currentTimeMillis(), newStatus);
                // The notification flag is the value the button will send next. Redrawing with the
                // inverse of the stored mode makes the next tap toggle back.
                showRunningModeNotification(this, !newStatus, false);//hide the button for a second
                try {
                    // Blocks only this worker thread during the one-second pause.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                showRunningModeNotification(this, !newStatus, true);//show the button again
            }
        }
    }
    //endregion


    //region Public Methods
    public static void updateRunningModeNotification(Context context, boolean runningMode) {
        // True shows the notification. False cancels id 1, the same id used by
        // showRunningModeNotification.
        if (runningMode) {
            showRunningModeNotification(context, runningMode, true);
        } else {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.cancel(1);
        }
    }
    //endregion

    //region Private Methods

    /**
     * Shows the ongoing running mode notification, optionally with its toggle button
     */
    private static void showRunningModeNotification(Context context, boolean currentRunningMode, boolean shouldShowRunningModeButton) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_running_mode_notification);
        if(shouldShowRunningModeButton) {
            remoteViews.setViewVisibility(R.id.btnSetRunningMode, View.VISIBLE);
            remoteViews.setOnClickPendingIntent(R.id.btnSetRunningMode, createRunningModePendingIntent(context, currentRunningMode));
        } else {
            remoteViews.setViewVisibility(R.id.btnSetRunningMode, View.INVISIBLE);
        }
        // Play is shown when the button will send true, pause when it will send false. Icon and
        // text are set even while the button is hidden.
        remoteViews.setImageViewResource(R.id.btnSetRunningMode, currentRunningMode ? R.drawable.lorvivel_sdk_ic_play : R.drawable.lorvivel_sdk_ic_pause);
        remoteViews.setTextViewText(R.id.txtRunningModeDescription, currentRunningMode ? context.getString(R.string.running_mode_notification_desc_start) : context.getString(R.string.running_mode_notification_desc_stop));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.lorvivel_sdk_notification_status_icon)
                .setOngoing(true)
                .setContent(remoteViews)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Id 1 is shared, so each call replaces the previous notification.
        notificationManager.notify(1, builder.build());
    }

    private static PendingIntent createRunningModePendingIntent(Context context, boolean currentRunningMode) {
        Intent intent = new Intent(context, RunningModeService.class);
        intent.setAction("com.lorvivel.ACTION_RUNNING_MODE");
        intent.putExtra("com.lorvivel.EXTRA_RUNNING_MODE", currentRunningMode);
        // CANCEL_CURRENT drops the previous button intent with request code 1, so an older button
        // cannot deliver a stale value. ONE_SHOT allows a single send.
        return PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
    }
    //endregion
}
