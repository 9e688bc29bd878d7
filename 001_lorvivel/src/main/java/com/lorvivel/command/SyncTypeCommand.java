package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A throttled sync of one SyncType (syncType()), run online only through SyncManager.
 */
public abstract class SyncTypeCommand extends SendThrottledCommand {

    public SyncTypeCommand(Context context, Intent intent) {
        super(context, intent);
    }

    /**
     * Restored commands report RetryAfterNetworkConnection; fresh ones keep the base default
     * ServiceCommandSync.
     */
    public SyncTypeCommand(Context context, JSONObject restoredCommandJson) {
        super(context, restoredCommandJson);
        syncSource = SyncSource.RetryAfterNetworkConnection;
    }

    protected abstract SyncType syncType();

    @Override
    public final void executeOnline2() {
        // forceSync comes from the intent extra, or is false when restored, because toJson does
        // not write it.
        SyncManager.getInstance().startSync(getContext().getApplicationContext(), forceSync, syncSource, syncType());
    }

    @Override
    public final boolean runsOnline() {
        return true;
    }

    @Override
    public final boolean runsOffline() {
        return false;
    }

    @Override
    public final void executeOffline() {
        // do nothing.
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
