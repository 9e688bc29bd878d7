/*
 * On screen-on, if WakeupTriggers reports that a wake-up is due, it records one with a
 * "first_screen_on_of_the_day" trigger. Screen-off goes straight to the base handler.
 */
package com.lorvivel.core.data.collectors.receivers;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.command.WakeupTriggers;

public class ScreenBroadcastReceiver extends BaseBroadcastReceiver {

    @Override
    protected final void handleBroadcast(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            WakeupTriggers wakeupTriggers;
            if ((wakeupTriggers = WakeupTriggers.getInstance()).shouldWakeUp(context)) {
                wakeupTriggers.handleWakeUpDetected(context, WakeupTriggers.createTrigger(context, "first_screen_on_of_the_day"));
            }
        }
        // The base handler runs for both actions, after any wake-up handling.
        super.handleBroadcast(context, intent);
    }

    @Override
    protected final String[] getActions() {
        return new String[]{Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON};
    }
}
