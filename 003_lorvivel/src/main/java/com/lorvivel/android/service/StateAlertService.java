package com.lorvivel.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.dashboard.activity.TransparentPermissionActivity;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.command.SettingsStore;

/**
 * Shows or removes a notification for a pending state alert. Each pending flag is consumed by one
 * intent.
 */
public class StateAlertService extends IntentService {
    public StateAlertService(String name) {
        super(name);
    }

    public StateAlertService() {
        super(StateAlertService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent == null)
            return;

        // The flag is cleared before anything else. Removal requests are handled even when no
        // alert is pending.
        if(!workIntent.getBooleanExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT_REMOVE_NOTIFICATION", false)
                && !SettingsStore.getInstance(this).isStateAlertPending()) return;

        SettingsStore.getInstance(this).setStateAlertPending(false);

        final ApplicationInfo appInfo = getApplicationInfo();
        final String appName = appInfo.loadLabel(getPackageManager()).toString();

        String notificationContentText;
        String notificationTitle;
        int id;

        // Permission alerts derive the id from the hash of the string info, so equal info maps to
        // the same notification. Sensor alerts use the int info directly, defaulting to -1.
        if(workIntent.getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", Consts.LorvivelStateAlert.None.ordinal()) == Consts.LorvivelStateAlert.Permission.ordinal())
        {
            notificationContentText = getResources().getString(R.string.permissions_notification_content, appName);
            notificationTitle = getString(R.string.permissions_notification_title);
            id = workIntent.getStringExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO").hashCode();
        }
        else
        {
            id = workIntent.getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", -1);
            notificationContentText = getString(R.string.sensors_notification_content, appName,
                    SensorsManager.getInstance().getSensorName(id));
            notificationTitle = getString(R.string.sensors_notification_title);
        }

        // Removal uses the same id derivation, so it must carry the same alert type and info as
        // the shown notification.
        if (workIntent.getBooleanExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT_REMOVE_NOTIFICATION", false)) {
            NotificationManagerCompat managerCompat = NotificationManagerCompat.from(this);
            managerCompat.cancel(id);
            // No alert is left waiting for the user, so the next one may show.
            SettingsStore.getInstance(this).setStateAlertPending(true);
            return;
        }

        Intent pendingIntent = new Intent(this, TransparentPermissionActivity.class);
        // All extras are copied so the permission activity receives the alert details.
        pendingIntent.putExtras(workIntent);
        pendingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code comes from the current time cast to int. This keeps each alert's
        // PendingIntent separate, so FLAG_UPDATE_CURRENT does not overwrite another alert's
        // extras.
        PendingIntent resultIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(notificationTitle)
                .setContentText(notificationContentText)
                .setSmallIcon(DeviceUtils.isTablet(this) ? R.drawable.lorvivel_sdk_notification_status_icon : 17301543)
                .setLargeIcon((BitmapFactory.decodeResource(getResources(), getApplicationInfo().icon)))
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(resultIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationContentText));

        Notification notification = mBuilder.build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(id, notification);
    }
}
