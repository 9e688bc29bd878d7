/*
 * Calls startScan2 with a null PendingIntent on the shared WifiScanner from executeOffline, and
 * does nothing else. runsOnline is false and runsOffline is true, so only the offline path does
 * any work. It needs no authentication, and fillJson adds nothing, so its persisted JSON holds
 * only the base keys.
 */
package com.lorvivel.command;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public final class CancelScheduledSyncCommand extends ServiceCommand {

    public CancelScheduledSyncCommand(Context context, Intent intent) {
        super(context, intent);

    }

    public CancelScheduledSyncCommand(Context context, JSONObject restoredCommandJson) {
        super(context, restoredCommandJson);
    }

    @Override
    public final boolean runsOnline() {
        return false;
    }

    @Override
    public final boolean runsOffline() {
        return true;
    }

    @Override
    public final void executeOnline2() {
        // do nothing.
    }

    @Override
    public final void executeOffline() {
        WifiScanner.getInstance(getContext().getApplicationContext()).startScan2((PendingIntent) null);
    }

    @Override
    public final boolean requiresAuthentication() {
        return false;
    }

    @Override
    protected final void fillJson(JSONObject json) throws JSONException {
        // do nothing.
    }
}
