package com.lorvivel.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.dashboard.activity.TransparentPermissionActivity;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.NetworkUtils;

/**
 * Posts or removes a notification asking the user to grant a permission or enable a sensor.
 * Tapping it opens a transparent activity that receives the original extras.
 */
public class StateAlertService  extends IntentService {

    public StateAlertService(String name) {
        super(name);
    }

    public StateAlertService() {
        super(StateAlertService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            FileLogger.getInstance(getApplicationContext()).logMessage("Error", this.getClass().getSimpleName() + " : intent is null");
            return;
        }
        String applicationName = getApplicationContext().getString(getApplicationContext().getApplicationInfo().labelRes);
        String titleText;
        String text;
        int id;
        // A missing alert type counts as None and takes the sensor branch.
        if (intent.getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", Consts.LorvivelStateAlert.None.ordinal()) == Consts.LorvivelStateAlert.Permission.ordinal()) {
            String permissionName = intent.getStringExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO");
            titleText = "Missing Permission";
            text = applicationName + " request a permission to location, ";
            // Permission alerts use the hash of the permission name as notification id. A removal
            // request with the same name clears that notification.
            id = permissionName.hashCode();
        } else {
            // Sensor alerts use the sensor id as notification id. A missing id gives -1.
            id = intent.getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", -1);
            titleText = "Sensor is disabled";
            text = applicationName + " request that the " + SensorsManager.getInstance().getSensorName(id) + " sensor will be enabled, ";
        }
        // Removal requests cancel by the same id and post nothing.
        if (intent.getBooleanExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT_REMOVE_NOTIFICATION", false)) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.cancel(id);
            return;
        }

        text = text + "so it can better perform.\nPlease enable it by tapping on this notification";


        Intent activityIntent = new Intent(this, TransparentPermissionActivity.class);
        // All incoming extras are passed on, so the activity can tell which alert was tapped.
        activityIntent.putExtras(intent);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

// use System.currentTimeMillis() to have a unique ID for the pending intent
        PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(titleText).setContentText(text)
                // 17301543 is a framework drawable resource id
                .setSmallIcon(NetworkUtils.isWeaveApp(this) ? R.drawable.lorvivel_sdk_notification_status_icon : 17301543)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), getApplicationInfo().icon))
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        Notification n = builder.build();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Reusing the id replaces an earlier notification for the same permission or sensor rather
        // than stacking a new one.
        notificationManager.notify(id, n);

    }




}
