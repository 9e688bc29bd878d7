package com.lorvivel.android.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.lorvivel.android.geofence.GeofenceManager;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.utils.ServiceController;
import com.lorvivel.android.utils.AppStateHelper;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.command.ServiceBinder;
import com.lorvivel.command.LorvivelManager;
import com.lorvivel.command.SettingsStore;

/**
 * Service that can run in the foreground, owns the binder and controller, and stops itself when
 * the app state check fails.
 */
public class LorvivelService extends Service
{
    protected ServiceBinder serviceBinder;
    protected ServiceController serviceController;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The "activate_foreground" extra toggles foreground mode. True posts notification 23 and
        // false removes it. Without the extra, the current mode is left as it is.
        if(intent != null && intent.hasExtra("activate_foreground"))
        {
            if(intent.getBooleanExtra("activate_foreground", false))
            {
                startForeground(23, buildForegroundNotification());
            }
            else
            {
                stopForeground(true);
            }

            // The toggle is consumed here, so the controller never receives it.
            intent.removeExtra("activate_foreground");
        }

        // The controller is null when onCreate failed the app state check, but start commands can
        // still arrive before the service stops.
        if(serviceController != null)
        {
            serviceController.handleIntent(intent, flags, startId);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // On an invalid app state nothing is created. The binder stays null, so onBind returns
        // null.
        if(AppStateHelper.isAppStateValid(this))
        {
            Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.LORVIVEL, this.getClass().getSimpleName(), "onCreate()", null);

            serviceBinder = new ServiceBinder(this);
            serviceController = new ServiceController(this);

            if(SettingsStore.getInstance(this).isForegroundServiceEnabled())
            {
                // This uses id 23, the same id as onStartCommand, so a later toggle updates or
                // removes this same notification.
                startForeground(23, buildForegroundNotification());
            }

            GeofenceManager.getInstance().initialize(getApplicationContext());
            GeofenceManager.getInstance().startMonitoring();

            // Ten seconds after creation, Lorvivel services are restarted, but only if a user id is
            // stored. The handler runs on the looper of the thread that called onCreate.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!TextUtils.isEmpty(SettingsStore.getInstance(getApplicationContext()).getUserId())) {

                        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.LORVIVEL, getClass().getSimpleName(), "onCreate()", "Checking keep alive from Lorvivel services onCreate");
                        LorvivelManager.getInstance().startServices(getApplicationContext());
                    }
                }
            }, 10000L);
        }
        else
        {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return serviceBinder;
    }

    @Override
    public void onDestroy()
    {
        // Only present when onCreate passed the app state check.
        if(serviceController != null)
        {
            serviceController.release();
        }

        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.LORVIVEL, this.getClass().getSimpleName(), "onDestroy()", null);
        super.onDestroy();
    }

    /**
     * Builds the ongoing minimum-priority notification for foreground mode. Tapping it opens the
     * app's launch activity.
     */
    private Notification buildForegroundNotification()
    {
        String packageName = getPackageName();
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        // CLEAR_TASK only takes effect together with NEW_TASK. Tapping starts the launch activity
        // in a fresh task.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A fixed request code of 0 with FLAG_UPDATE_CURRENT means every rebuild reuses one
        // PendingIntent and refreshes its intent.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        android.support.v4.app.NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());

        builder.setSmallIcon(R.drawable.ic_foreground_app);
        builder.setGroupSummary(false);
        builder.setCategory("service");
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setPriority(android.support.v4.app.NotificationCompat.PRIORITY_MIN);
        builder.setGroup("foreground_service");
        builder.setShowWhen(false);
        builder.setContentIntent(contentIntent);

        String title = getString(R.string.foreground_notification_label);
        String appName = getString(R.string.app_name);
        // The label resource is a format pattern, and the app name is its argument.
        String contentText = String.format(title, appName);
        // From API 24 the text goes into an inbox style summary and line. Older versions use a
        // plain title and text.
        if (Build.VERSION.SDK_INT >= 24) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            inboxStyle.setSummaryText(contentText);
            inboxStyle.addLine(getString(R.string.foreground_notification_action_label));

            builder.setStyle(inboxStyle);
        } else {
            builder.setContentTitle(contentText);
            builder.setContentText(getString(R.string.foreground_notification_action_label));
        }
        return builder.build();
    }
}
