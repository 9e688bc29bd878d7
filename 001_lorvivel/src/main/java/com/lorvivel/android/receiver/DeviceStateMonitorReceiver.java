/*
 * Relays device state broadcasts to ForegroundService as LOG_DEVICE_STATE intents while a session
 * is active, and reports leaving airplane mode to WakeupTriggers.
 */
package com.lorvivel.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.lorvivel.core.data.foreground.ForegroundService;
import com.lorvivel.command.WakeupTriggers;
import com.lorvivel.command.EventBroadcasts;
import com.lorvivel.command.NetworkUtils;

/**
 * Forwards device state broadcasts to the {@link ForegroundService} while a user is logged in.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class DeviceStateMonitorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        boolean loggedIn = EventBroadcasts.hasActiveSession(appContext);
        if (loggedIn) {
            Intent serviceIntent = new Intent(appContext, ForegroundService.class);
            serviceIntent.setAction("com.lorvivel.LOG_DEVICE_STATE");
            // The original action is replaced, so it is saved in its own extra beside the copied
            // extras.
            serviceIntent.putExtras(intent);
            serviceIntent.putExtra("com.lorvivel.EXTRA_ACTION_NAME", intent.getAction());
            // The service start is skipped when isOreoAndSdkTarget26 reports true; the airplane
            // check below runs either way.
            if (!NetworkUtils.isOreoAndSdkTarget26(context)) {
                appContext.startService(serviceIntent);
            }
            if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction())) {
                // The "state" extra is false when airplane mode was turned off; defaulting to true
                // means an intent without it triggers nothing.
                if (!intent.getBooleanExtra("state", true)) {
                    WakeupTriggers.getInstance().onOutOfAirplaneMode(context);
                }
            }
        }
    }
}
