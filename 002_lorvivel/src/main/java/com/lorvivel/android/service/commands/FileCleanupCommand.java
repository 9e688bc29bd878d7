package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Intent;

import com.lorvivel.core.FileLogger;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command 57, local-only housekeeping whose work lives in cancel(), like CancelPendingIntentCommand:
 * deletes the log files that SendLogIntentService has uploaded and archived in the inactive log
 * directory. The active logs are left alone.
 */
public class FileCleanupCommand extends Command {

	public FileCleanupCommand(Service service, Intent intent) {
		super(service, intent);
	}

	public FileCleanupCommand(Service service, JSONObject json) {
		super(service, json);
	}

	@Override
	public boolean isRemote() {
		return false;
	}

	@Override
	public boolean isLocal() {
		return true;
	}

	@Override
	public void execute2() {
	}

	@Override
	public void cancel() {
		FileLogger logger = FileLogger.getInstance(getService());
		File[] archivedFiles = logger.getInactiveDir().listFiles();
		if (archivedFiles == null) {
			return;
		}
		for (File file : archivedFiles) {
			if (file.isFile() && file.delete()) {
				logger.logMessage("Info", "FileCleanupCommand deleted " + file.getName());
			}
		}
	}

	@Override
	public boolean isQueueable() {
		return false;
	}

	@Override
	protected void fillJson(JSONObject json)
			throws JSONException {
	}
}
