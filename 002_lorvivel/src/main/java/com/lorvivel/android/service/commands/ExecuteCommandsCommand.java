/*
 * Runs every command held in the PendingCommandTable singleton, one after another on the calling
 * thread, and then empties the table. Commands such as AuthenticationCommand only post or enqueue
 * a request in execute2, so after this loop a command has been started but not necessarily
 * finished.
 */
package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Intent;

import com.lorvivel.core.FileLogger;
import com.lorvivel.core.PendingCommandTable;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExecuteCommandsCommand extends Command {
	public ExecuteCommandsCommand(final Service service, Intent intent) {
		super(service, intent);
	}

	@Override
	public boolean isRemote() {
		return true;
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public void execute2() {
		PendingCommandTable table = PendingCommandTable.getInstance();
		List<Command> cmds = table.getPendingCommands(service);

		for (Command c : cmds) {
			if (c != null) {
				// Each command has its own try block, so an exception is logged and the remaining
				// commands still run.
				try {
					c.execute2();
				} catch (Exception e) {
					e.printStackTrace();
					FileLogger.getInstance(service).logMessage("Error", "ERROR WHEN TRYING TO EXECUTE A COMMAND. CHECK IT OUT");
				}
			}
		}

		// The table is cleared after the loop whether or not any command threw, so failed commands
		// are dropped as well.
		PendingCommandTable.getInstance().clearTable(getService());
	}

	@Override
	public void cancel() {
	}

	@Override
	public boolean isQueueable() {
		return true;
	}

	@Override
	protected void fillJson(JSONObject json) throws JSONException {
	}
}
