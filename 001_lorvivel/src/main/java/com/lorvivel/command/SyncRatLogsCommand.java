package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.networkproxy.sync.SyncType;

import org.json.JSONObject;

/**
 * Syncs the detection-engine logs to the server.
 */
public final class SyncRatLogsCommand extends SyncTypeCommand {

    public SyncRatLogsCommand(Context context, Intent intent) {
        super(context, intent);
    }

    public SyncRatLogsCommand(Context context, JSONObject restoredCommandJson) {
        super(context, restoredCommandJson);
    }

    @Override
    protected final SyncType syncType() {
        return SyncType.RAT_LOGS;
    }
}
