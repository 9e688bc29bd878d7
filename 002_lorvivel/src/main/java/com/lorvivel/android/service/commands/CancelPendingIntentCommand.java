/*
 * A local, non-queueable command whose execute2 does nothing; all of its work happens in cancel,
 * which passes a null PendingIntent to startScan on the shared WifiScanner instance.
 */
package com.lorvivel.android.service.commands;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;

import com.lorvivel.core.WifiScanner;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelPendingIntentCommand extends Command {
	public CancelPendingIntentCommand(Service service, Intent intent) {
		super(service, intent);
	}

	public CancelPendingIntentCommand(Service service, JSONObject json) {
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

	/**
	 * The explicit cast picks the PendingIntent overload of startScan for the null argument.
	 */
	@Override
	public void cancel() {
		WifiScanner scanner = WifiScanner.getInstance(getService());
		scanner.startScan((PendingIntent) null);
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
