/*
 * Handles charger connect and disconnect broadcasts. A connect asks for a server sync if necessary
 * with the PowerConnected source, and a disconnect notifies WakeupTriggers. Both update the
 * charger channel with the connected flag and then pass to the base handler.
 */
package com.lorvivel.core.data.collectors.receivers;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.command.TimestampPrefs;
import com.lorvivel.command.RatatouilleTracker;
import com.lorvivel.command.WakeupTriggers;

public class PowerBroadcastReceiver extends BaseBroadcastReceiver {

    @Override
    protected final String[] getActions() {
        return new String[]{"android.intent.action.ACTION_POWER_CONNECTED", "android.intent.action.ACTION_POWER_DISCONNECTED"};
    }

    @Override
    protected final void handleBroadcast(Context context, Intent intent) {
        boolean connected = false;
        // The match ignores case. Any other action, including power disconnected, leaves connected
        // false.
        if ("android.intent.action.ACTION_POWER_CONNECTED".equalsIgnoreCase(intent.getAction())) {
            connected = true;
            TimestampPrefs.syncWithServerIfNecessary(context.getApplicationContext(), false,
                    SyncSource.PowerConnected, null);
        }

        if (!connected) {
            WakeupTriggers.getInstance().onDetachedFromCharger(context);
        }

        RatatouilleTracker.getInstance(context.getApplicationContext()).updateChargerChannelData2(connected);
        // Base handling runs after the charger-specific work.
        super.handleBroadcast(context, intent);
    }
}
