package com.lorvivel.android.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.dashboard.activity.TransparentPermissionActivity;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.command.CommandLauncher;
import com.lorvivel.command.NetworkUtils;
import com.lorvivel.command.UserSession;

import java.util.Map;

/**
 * Shows or removes a permission or sensor alert notification. Input arrives as intent extras here
 * or as a worker input map.
 */
public class StateAlertService extends IntentService {

    public StateAlertService() {
        super("StateAlertService");
    }

    public static void enqueueStateAlert(final Context context, @NonNull Intent intent) {
        // Intents without extras are dropped, since nothing would describe the alert.
        if (intent.getExtras() != null) {
            CommandLauncher.startCommand(context, StateAlertService.class, StateAlertWorker.class, intent.getExtras());
        }
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Thread.currentThread().setName("StateAlertServiceThread");
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                showStateAlert(getApplicationContext(),
                        CommandLauncher.bundleToMap(extras));
            }
        }
    }

    public static void showStateAlert(@NonNull Context context, @NonNull Map<String, Object> inputData) {
        // Runs only while isPermissionHandled is true, except for removal requests. The flag is
        // cleared below, so later alerts are skipped until it is set true again.
        if (!Boolean.TRUE.equals(inputData.get("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT_REMOVE_NOTIFICATION"))
                && !UserSession.getInstance(context).isPermissionHandled()) {
            return;
        }

        // Cleared even when the request carries the None alert. A removal sets it back below.
        UserSession.getInstance(context).setPermissionHandled(false);

        String channel = "StateAlertChannel";
        CharSequence appLabel = context.getApplicationInfo().loadLabel(context.getPackageManager());

        String stateDescription;
        CharSequence name;
        String title;
        // stateIcon doubles as the notification id. It stays -1 when no info extra is given.
        int stateIcon = -1;
        int stateAlert = Consts.LorvivelStateAlert.None.ordinal();

        if (inputData.containsKey("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT")) {
            stateAlert = (int) inputData.get("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT");
        }

        if (stateAlert == Consts.LorvivelStateAlert.Permission.ordinal()) {
            stateDescription = context.getResources().getString(R.string.permissions_notification_content, appLabel);
            title = context.getString(R.string.permissions_notification_title);
            if (inputData.containsKey("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO")) {
                // For permission alerts the info may be any object. Its hashCode serves as the id,
                // so equal info values map to the same notification.
                stateIcon = inputData.get("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO").hashCode();
            }
            name = context.getString(R.string.permissions_notification_channel_name);
        } else {
            if (inputData.containsKey("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO")) {
                // Here the info must be an Integer; any other type throws ClassCastException.
                stateIcon = (int) inputData.get("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO");
            }
            stateDescription = context.getString(R.string.sensors_notification_content, appLabel, SensorsManager.getInstance().getSensorName(stateIcon));
            name = context.getString(R.string.sensors_notification_channel_name);
            title = context.getString(R.string.sensors_notification_title);
        }

        boolean removeNotification = false;
        if (inputData.containsKey("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT_REMOVE_NOTIFICATION")) {
            removeNotification = (boolean) inputData.get("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT_REMOVE_NOTIFICATION");
        }

        if (removeNotification) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // Cancels by the same id notify uses, so the info extra must match the one the alert
            // was shown with.
            notificationManager.cancel(stateIcon);
            // No alert is left waiting for the user, so the next one may show.
            UserSession.getInstance(context).setPermissionHandled(true);
            return;
        }

        // A None alert that is not a removal shows nothing.
        if (stateAlert == Consts.LorvivelStateAlert.None.ordinal()) {
            return;
        }

        // Open permission activity
        Intent intent = new Intent(context, TransparentPermissionActivity.class);
        intent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", stateAlert);
        intent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", stateIcon);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A time-based request code keeps PendingIntents of separate alerts distinct, so
        // FLAG_UPDATE_CURRENT does not overwrite an earlier alert's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);

        builder.setContentTitle(title)
                .setContentText(stateDescription)
                .setSmallIcon(NetworkUtils.isCompanionApp(context) ? R.drawable.lorvivel_sdk_notification_status_icon : 17301543)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon))
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(stateDescription));

        NotificationManager notificationManager =
                (NotificationManager) context.getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

        if (null == notificationManager) {
            return;
        }

        // On API 26+ the channel must exist before notify, or the notification is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.NotificationChannel mChannel;
            mChannel = new android.app.NotificationChannel(channel, name, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
        }
        // Reusing the id replaces an earlier alert with the same info.
        notificationManager.notify(stateIcon, builder.build());
    }

}
