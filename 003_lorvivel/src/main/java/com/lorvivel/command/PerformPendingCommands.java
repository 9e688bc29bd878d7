/*
 * Replays the stored pending commands once the network is available. executeOnline loads every
 * command from the pending table and clears the table. It then runs each command's executeOnline
 * with its sync source set to RetryAfterNetworkConnection.
 */
package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.PendingCommandsTable;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.utils.Logger.Category;
import com.lorvivel.android.utils.Logger.Level;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PerformPendingCommands extends ServiceCommand {

    public PerformPendingCommands(Context appContext, Intent params) {
	super(appContext, params);
    }

    @Override
    protected void writeExtras(JSONObject jsonObject) throws JSONException {

    }

    @Override
    public void onExecuted() {

    }

    @Override
    public boolean requiresNetwork() {
	return true;
    }

    @Override
    public boolean isRetryable() {
	return false;
    }

    @Override
    public void executeOnline() {
	ArrayList<ServiceCommand> commands = PendingCommandsTable.getInstance()
		.getAll(appContext);
	// The table is cleared before the replay, so this method leaves no command in the table even
	// when its replay fails.
	PendingCommandsTable.getInstance().clear(getAppContext());
	for (ServiceCommand command : commands) {
	    command.syncSource = Consts.SyncSource.RetryAfterNetworkConnection;
	    if (command != null) {
		// Each command is wrapped separately, so a failing command is logged and the rest still
		// run.
		try {
		    command.executeOnline();
		} catch (Exception e) {
		    e.printStackTrace();
		    Logger.logError(appContext.getApplicationContext(), Level.ERROR,
			    Category.COMMAND, "PerformPendingCommands",
			    "executeOnline()", e);

		}
	    }
	}
    }

    @Override
    public boolean isPersistent() {
	return true;
    }

}
