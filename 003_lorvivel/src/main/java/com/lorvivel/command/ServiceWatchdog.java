package com.lorvivel.command;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.utils.Logger;

import java.util.List;

/**
 * Check of the activity/location watchdog: starts the given service of this app again when it is
 * not among the running services.
 */
public class ServiceWatchdog {

    public static void restartIfNecessary(Context context, Class<?> serviceClass) {
        boolean running = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager == null ? null : manager.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                if (serviceClass.getName().equals(info.service.getClassName()) && context.getPackageName().equals(info.service.getPackageName())) {
                    running = true;
                }
            }
        }
        if (!running) {
            context.startService(new Intent(context, serviceClass));
        }
        Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.DEFAULT, "ServiceWatchdog", "restartIfNecessary()", serviceClass.getSimpleName() + " running: " + running);
    }
}
