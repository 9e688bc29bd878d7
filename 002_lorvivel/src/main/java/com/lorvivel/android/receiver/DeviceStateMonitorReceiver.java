/*
 * For a registered user, forwards any broadcast it gets to DeviceStateMonitorService under the
 * LOG_DEVICE_STATE action, copying all extras and keeping the original action in
 * EXTRA_ACTION_NAME, since the service intent's own action replaces it.
 */
package com.lorvivel.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.service.DeviceStateMonitorService;
import com.lorvivel.core.SdkHelper;

public class DeviceStateMonitorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SdkHelper.isRegistered(context)) {
            Intent serviceIntent = new Intent(context, DeviceStateMonitorService.class);
            serviceIntent.setAction("com.lorvivel.LOG_DEVICE_STATE");
            serviceIntent.putExtras(intent);
            serviceIntent.putExtra("com.lorvivel.EXTRA_ACTION_NAME", intent.getAction());
            context.startService(serviceIntent);
        }
    }
}
