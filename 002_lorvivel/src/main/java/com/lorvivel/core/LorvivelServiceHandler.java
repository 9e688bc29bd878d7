/*
 * Turns each service start intent into a Command through CommandFactory and dispatches it by its
 * flags. Also owns a ShakeDetector, which is created with the handler and destroyed by shutdown.
 */
package com.lorvivel.core;

import android.content.Intent;

import com.lorvivel.android.object.ShakeDetector;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.android.service.commands.Command;
import com.lorvivel.android.service.commands.CommandFactory;

public class LorvivelServiceHandler {

	protected LorvivelService service;
	private ShakeDetector stateManager;

	public LorvivelServiceHandler(LorvivelService service) {
		this.service = service;
		stateManager = new ShakeDetector(service);
	}

	public void onStartCommand(Intent intent, int flags, int startId) {
		Command command = CommandFactory.create(service, intent);
		handleCommand(command);
	}

	/**
	 * A null command is ignored, and queueable commands run at once. Otherwise a local command is
	 * cancelled, and a remote one runs only when a network is connected; without one it is queued
	 * in PendingCommandTable and logged. A command that is both local and remote is cancelled
	 * first and then still dispatched as remote.
	 */
	protected void handleCommand(Command command) {
		if(command != null) {
			if (command.isQueueable()) {
				command.execute2();
			} else {
				if (command.isLocal()) {
					command.cancel();
				}

				if (command.isRemote()) {
					if(NetworkUtils.isNetworkConnected(service)) {
						command.execute2();
					} else {
						PendingCommandTable.getInstance().enqueue(command);
						FileLogger.getInstance(service).logMessage("Battery", "No internet connection detected, not sending " + command.getCommand());
						FileLogger.getInstance(service).logBattery("No internet connection detected, not sending " + command.getCommand());
					}
				}
			}
		}
	}

	public void shutdown() {
		stateManager.destroy();
	}
}
