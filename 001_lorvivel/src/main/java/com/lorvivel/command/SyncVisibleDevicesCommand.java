package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.networkproxy.sync.SyncType;

import org.json.JSONObject;

/**
 * Syncs the visible Wi-Fi devices to the server.
 */
public final class SyncVisibleDevicesCommand extends SyncTypeCommand {

    public SyncVisibleDevicesCommand(Context context, Intent intent) {
        super(context, intent);
    }

    public SyncVisibleDevicesCommand(Context context, JSONObject restoredCommandJson) {
        super(context, restoredCommandJson);
    }

    @Override
    protected final SyncType syncType() {
        return SyncType.WIFI;
    }
}
