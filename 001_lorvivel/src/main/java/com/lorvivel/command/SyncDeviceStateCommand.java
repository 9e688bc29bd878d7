package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.networkproxy.sync.SyncType;

import org.json.JSONObject;

/**
 * Syncs the logged device states to the server.
 */
public final class SyncDeviceStateCommand extends SyncTypeCommand {

    public SyncDeviceStateCommand(Context context, Intent intent) {
        super(context, intent);
    }

    public SyncDeviceStateCommand(Context context, JSONObject restoredCommandJson) {
        super(context, restoredCommandJson);
    }

    @Override
    protected final SyncType syncType() {
        return SyncType.DEVICE_STATE;
    }
}
