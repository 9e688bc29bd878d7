package com.lorvivel.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.lorvivel.android.receiver.RunningModeBroadcastReceiver;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.command.CommandLauncher;
import com.lorvivel.command.DatabaseHelper;
import com.lorvivel.command.RunningModeTableHandler;

/**
 * Records running-mode start and stop events in the running_mode table. Also keeps an ongoing
 * notification whose button switches the mode.
 */
public class RunningModeService extends IntentService {

    public static final String ACTION_RUNNING_MODE = "com.lorvivel.ACTION_RUNNING_MODE";
    public static final String EXTRA_RUNNING_MODE = "com.lorvivel.EXTRA_RUNNING_MODE";

    private static final String runningModeChanel = "RunningModeChanel";
    private static final int runningModeNotificationId = 1;

    public RunningModeService() {
        super("RunningModeService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Thread.currentThread().setName("RunningModeServiceThread");
        // Intents without the extra are ignored, because a missing boolean extra would read as
        // false (stop).
        if (intent != null && intent.hasExtra(EXTRA_RUNNING_MODE)) {
            boolean isRunning = intent.getBooleanExtra(EXTRA_RUNNING_MODE, false);
            applyRunningMode(this, isRunning);
        }
    }

    /**
     * CommandLauncher receives both this service and RunningModeWorker. The worker reads the same
     * EXTRA_RUNNING_MODE key.
     */
    public static void scheduleRunningMode(final Context context, final boolean isRunning) {
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_RUNNING_MODE, isRunning);
        CommandLauncher.startCommand(context, RunningModeService.class, RunningModeWorker.class, args);
    }

    static void applyRunningMode(final Context context, final boolean isRunning) {
        RunningModeTableHandler.getInstance();

        long timestamp = System.currentTimeMillis();
        ContentValues contentValues = new ContentValues();
        // Stored in whole seconds: 1234567 ms becomes 1234.
        contentValues.put("timestamp", timestamp / 1000);
        contentValues.put("mode", isRunning ? "start" : "stop");
        DatabaseHelper.getInstance(context).insert("running_mode", contentValues);  // insert into running_mode table


        // The notification is built for the opposite mode, so its button offers the next action.
        // It is shown first without the button and, one second later, with it. Both use id 1, so
        // the second replaces the first.
        buildRunningModeNotification(context, !isRunning, false);
        try {
            Thread.sleep(1 * 1000);
        } catch (InterruptedException ignored) {
        }
        buildRunningModeNotification(context, !isRunning, true);
    }

    public static void updateRunningModeNotification(final Context context, final boolean isRunning) {
        if (isRunning) {
            // Unlike applyRunningMode, the value is passed uninverted. True shows the notification
            // with its button; false removes it.
            buildRunningModeNotification(context, isRunning, true);
        } else {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.cancel(runningModeNotificationId);
        }
    }

    private static void buildRunningModeNotification(final Context context, final boolean isRunning, final boolean showInteractivePart) {
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.view_running_mode_notification);
        if (showInteractivePart) {
            contentView.setViewVisibility(R.id.btnSetRunningMode, View.VISIBLE);

            PendingIntent runningModeActionIntent;
            Intent runningModeIntent = new Intent(context, RunningModeService.class);
            runningModeIntent.setAction(ACTION_RUNNING_MODE);
            runningModeIntent.putExtra(EXTRA_RUNNING_MODE, isRunning);
            // From API 26 the tap goes to RunningModeBroadcastReceiver, which carries the service
            // intent under "RUNNING_MODE_INTENT". Below API 26 the PendingIntent starts the
            // service directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent runningModeReceiverIntent = new Intent(context, RunningModeBroadcastReceiver.class);
                runningModeReceiverIntent.setAction(ACTION_RUNNING_MODE);
                runningModeReceiverIntent.putExtra("RUNNING_MODE_INTENT", runningModeIntent);
                runningModeActionIntent = PendingIntent.getBroadcast(context,
                        1, runningModeReceiverIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
            } else {
                runningModeActionIntent = PendingIntent.getService(context,
                        1, runningModeIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
            }
            contentView.setOnClickPendingIntent(R.id.btnSetRunningMode, runningModeActionIntent);
        } else {
            contentView.setViewVisibility(R.id.btnSetRunningMode, View.INVISIBLE);
        }

        // isRunning true shows play and the start text, i.e. the button offers to start.
        int runningModeBtnImage = isRunning ? R.drawable.lorvivel_sdk_ic_play : R.drawable.lorvivel_sdk_ic_pause;
        contentView.setImageViewResource(R.id.btnSetRunningMode, runningModeBtnImage);

        String runningModeDesc = isRunning ? context.getString(R.string.running_mode_notification_desc_start) : context.getString(R.string.running_mode_notification_desc_stop);
        contentView.setTextViewText(R.id.txtRunningModeDescription, runningModeDesc);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.lorvivel_sdk_notification_status_icon)
                .setOngoing(true)
                .setContent(contentView)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // On API 26+ a notification needs a channel. Creating an existing channel again leaves it
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence chanelName = context.getString(R.string.app_name);
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel =
                    new NotificationChannel(runningModeChanel, chanelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder.setChannelId(runningModeChanel);
        }

        Notification notification = notificationBuilder.build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The fixed id makes each call replace the same notification, and
        // cancel(runningModeNotificationId) removes it.
        notificationManager.notify(runningModeNotificationId, notification);
    }
}
