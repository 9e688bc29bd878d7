package com.lorvivel.core.data.collectors.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Same action filter as BaseBroadcastReceiver, but subclasses receive the whole intent in
 * handleIntent instead of per-extra callbacks.
 */
public abstract class BaseReceiver extends BroadcastReceiver {

    protected String action;

    protected abstract String[] getActions();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // checking whether the event is interested in the handled receiver;
        // every returned action is checked
        String[] actions = getActions();
        boolean isInterested = false;
        for (int i = 0; i < actions.length; i++) {
            if (actions[i].equalsIgnoreCase(intent.getAction())) {
                isInterested = true;
                break;
            }
        }

        if (!isInterested) {
            return;
        }

        // Set before handleIntent so subclasses can read the matched action from this field.
        action = intent.getAction();

        handleIntent(context, intent);
    }

    protected abstract void handleIntent(Context context, Intent intent);
}
