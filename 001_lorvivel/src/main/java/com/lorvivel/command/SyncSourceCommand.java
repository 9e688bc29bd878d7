package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts a BLE sync through SyncManager.
 */
public final class SyncSourceCommand extends ServiceCommand {

    public SyncSourceCommand(final Context context, final JSONObject jsonObject) {
        super(context, jsonObject);
        // A command restored from JSON always uses RetryAfterNetworkConnection as its sync source.
        syncSource = SyncSource.RetryAfterNetworkConnection;
    }

    public SyncSourceCommand(final Context context, final Intent intent) {
        super(context, intent);
        syncSource = NetworkUtils.getSyncSource(intent);
    }

    @Override
    public final void executeOnline2() {
        // Uses the inherited forceSync, which fillJson persists under "forceSync".
        SyncManager.getInstance().startSync(
                getContext().getApplicationContext(), forceSync, syncSource, SyncType.BLE);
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
    public final boolean requiresAuthentication() {
        return true;
    }

    @Override
    public final void executeOffline() {
    }

    @Override
    protected final void fillJson(final JSONObject jsonObject) throws JSONException {
        jsonObject.put("forceSync", forceSync);
    }
}
