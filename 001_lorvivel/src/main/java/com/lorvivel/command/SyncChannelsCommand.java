package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts a channel sync through SyncManager.
 */
public final class SyncChannelsCommand extends ServiceCommand {
    /**
     * Read from EXTRA_FORCE_SYNC or from the JSON "forceSync" key, defaulting to false. fillJson
     * writes it back under "forceSync".
     */
    private boolean forceSync3;

    public SyncChannelsCommand(final Context context, final JSONObject jsonObject) {
        super(context, jsonObject);
        forceSync3 = jsonObject.optBoolean("forceSync", false);
        // A command restored from JSON always uses RetryAfterNetworkConnection as its sync source.
        syncSource = SyncSource.RetryAfterNetworkConnection;
    }

    public SyncChannelsCommand(final Context context, final Intent intent) {
        super(context, intent);
        forceSync3 = intent.getBooleanExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", false);
        syncSource = NetworkUtils.getSyncSource(intent);
        // Only the intent path sets the chunk number, defaulting to 1.
        chunkNumber = intent.getIntExtra("com.lorvivel.android.EXTRA_CHUNK_NUMBER", 1);
    }

    @Override
    public final void executeOnline2() {
        SyncManager.getInstance().startSync(getContext().getApplicationContext(), forceSync, syncSource, SyncType.CHANNELS);
    }

    @Override
    public final boolean runsOnline() {
        return true;
    }

    @Override
    public final boolean runsOffline() {
        return false;
    }

    /**
     * Unlike SyncSourceCommand, this command does not require authentication.
     */
    @Override
    public final boolean requiresAuthentication() {
        return false;
    }

    @Override
    public final void executeOffline() {
    }

    @Override
    protected final void fillJson(final JSONObject jsonObject) throws JSONException {
        jsonObject.put("forceSync", forceSync3);
    }

}
