/*
 * Forwards a running-mode broadcast to RunningModeService by unwrapping a nested intent and
 * passing its boolean flag to scheduleRunningMode.
 */
package com.lorvivel.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.service.RunningModeService;

public class RunningModeBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any failed check drops the broadcast silently; the intent variable is reused to hold the
        // nested intent.
        if (intent != null && "com.lorvivel.ACTION_RUNNING_MODE".equals(intent.getAction()) && (intent = (Intent) intent.getParcelableExtra("RUNNING_MODE_INTENT")) != null && intent.hasExtra("com.lorvivel.EXTRA_RUNNING_MODE")) {
            RunningModeService.scheduleRunningMode(context, intent.getBooleanExtra("com.lorvivel.EXTRA_RUNNING_MODE", false));
        }
    }

}
