package com.lorvivel.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.service.DeviceStateMonitorService;
import com.lorvivel.android.utils.AppStateHelper;

/**
 * Receives state changes of the device and forwards them to the DeviceStateMonitorService
 * while the user is logged in.
 */

public class DeviceStateMonitorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent receivedIntent) {
        if (AppStateHelper.isUserLoggedIn(context)) {
            Intent intent = new Intent(context, DeviceStateMonitorService.class);
            intent.setAction("com.lorvivel.LOG_DEVICE_STATE");
            intent.putExtras(receivedIntent);
            intent.putExtra("com.lorvivel.EXTRA_ACTION_NAME", receivedIntent.getAction());
            context.startService(intent);
        }
    }
}
