package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.networkproxy.sync.SyncType;

import org.json.JSONObject;

/**
 * Syncs the misc sensor events to the server.
 */
public final class SyncSensorsCommand extends SyncTypeCommand {

    public SyncSensorsCommand(Context context, Intent intent) {
        super(context, intent);
    }

    public SyncSensorsCommand(Context context, JSONObject restoredCommandJson) {
        super(context, restoredCommandJson);
    }

    @Override
    protected final SyncType syncType() {
        return SyncType.SENSORS;
    }
}
