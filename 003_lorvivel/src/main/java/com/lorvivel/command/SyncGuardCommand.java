/*
 * Base class for sync commands that decides whether an upload may run, based on the time since the
 * last sync, charging state and Wi-Fi, and calls addPendingWithReason when it refuses for a timing
 * or device reason.
 */
package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.utils.DeviceUtils;

import org.json.JSONObject;

public abstract class SyncGuardCommand extends ServiceCommand {

    public SyncGuardCommand(Context context, Intent intent) {
        super(context, intent);
    }

    public SyncGuardCommand(Context context, JSONObject command) {
        super(context, command);
    }

    /**
     * A disabled service is refused with no pending reason. Once Consts.interval8Hours has passed
     * since the last sync, the upload is allowed regardless of device state. Below
     * Consts.interval3Hours it is refused. In between, the device must be both charging and on
     * Wi-Fi.
     */
    protected boolean isSyncAllowed(long lastSyncCommandSyncTime) {

        if (!SettingsStore.getInstance(context).isServiceEnabled()) {
            return false;
        }

        long timeFromLastCommandSync = System.currentTimeMillis() - lastSyncCommandSyncTime;
        if (timeFromLastCommandSync >= Consts.interval8Hours) {
            return true;
        } else if (timeFromLastCommandSync < Consts.interval3Hours) {
            addPendingWithReason(getClass().getSimpleName() + " - Not sending file : it was sent in the last 3 hours");
            return false;
        } else if (!DeviceUtils.isCharging(context)) {
            addPendingWithReason(getClass().getSimpleName() + " - Not sending sensors : not connected to power");
            return false;
        } else if (!DeviceUtils.isWifiConnected(context)) {
            addPendingWithReason(getClass().getSimpleName() + " - Not sending log : no wifi connection");
            return false;
        }

        return true;
    }
}
