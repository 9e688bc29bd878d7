/*
 * Replays the commands read from the pending-command table. executeOnline2 loads the pending list,
 * deletes the stored rows, then runs each command's executeOnline2 with its sync source set to
 * RetryAfterNetworkConnection. An exception from one command is logged, and the loop goes on to
 * the next.
 */
package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.consts.Consts.SyncSource;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs all pending commands through re-execution
 */
public final class PerformPendingCommands extends ServiceCommand {

    public PerformPendingCommands(Context context, Intent intent) {
        super(context, intent);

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
    public final void executeOnline2() {
        PendingCommandTable.getInstance();
        ArrayList<ServiceCommand> pendingCommands = PendingCommandTable.getPendingCommands(context);

        // Rows are removed before the replay, so a command that fails again is stored again only
        // if its own failure handling, such as handleRequestFailure, enqueues it anew.
        DatabaseHelper.getInstance(context).delete("table_network_pending_commands", PendingCommandTable.OWN_ROWS, com.lorvivel.core.PendingCommandTable.MARK);

        for (ServiceCommand pendingCommand : pendingCommands) {
            pendingCommand.syncSource = SyncSource.RetryAfterNetworkConnection;
            if (pendingCommand != null) {
                try {
                    pendingCommand.executeOnline2();
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logThrowable(context.getApplicationContext(), Logger.Level.ERROR, Logger.Category.COMMAND,
                            "PerformPendingCommands", "executeOnline()", e);
                }
            }
        }
    }

    @Override
    public final void executeOffline() {
    }

    @Override
    public final boolean requiresAuthentication() {
        return true;
    }

    @Override
    protected final void fillJson(JSONObject json) throws JSONException {
    }
}
