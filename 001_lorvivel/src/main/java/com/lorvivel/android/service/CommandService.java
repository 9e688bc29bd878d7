/*
 * Executes service commands built from intents. startWork hands an intent's extras to
 * CommandLauncher together with this service and CommandWorker. handleWork is called from
 * onHandleIntent and from CommandWorker; it builds a command with CommandFactory, and run
 * dispatches that command by its authentication, offline and online flags.
 */
package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.CommandFactory;
import com.lorvivel.command.CommandLauncher;
import com.lorvivel.command.NetworkUtils;
import com.lorvivel.command.ServiceCommand;

public class CommandService extends IntentService {

    public CommandService() {
        super("CommandService");
    }

    public static void startWork(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // An intent without extras starts nothing.
        if (extras != null) {
            CommandLauncher.startCommand(context.getApplicationContext(), CommandService.class, CommandWorker.class, extras);
        }
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Thread.currentThread().setName("CommandServiceThread");
        handleWork(getApplicationContext(), intent);
    }

    public static void handleWork(Context context, Intent intent) {
        try {
            // Any exception from building or running the command is caught and logged, so one bad
            // command cannot end the worker thread.
            run(context, CommandFactory.createCommand(context.getApplicationContext(), intent));
        } catch (Exception e) {
            Logger.getInstance(context.getApplicationContext()).log(Logger.Level.ERROR, Logger.Category.SERVICE, "CommandService", "handleWork()", e);
        }
    }

    /** Runs a created command as handleWork does (also the 003 CommandJob's commands); null is ignored. */
    public static void run(Context context, ServiceCommand command) {
            if (command == null) return;
            // Commands needing authentication skip the offline step and the network check and
            // always go online.
            if (!command.requiresAuthentication()) {
                if (command.runsOffline()) {
                    command.executeOffline();
                }
                if (command.runsOnline()) {
                    // Offline work runs before this check, so a command with both flags still does
                    // its offline part without a network; only the online part is marked pending
                    // with a reason.
                    if (NetworkUtils.isNetworkAvailable2(context.getApplicationContext())) {
                        command.executeOnline2();
                    } else {
                        command.addPendingWithReason("No internet connection detected, not sending " + command.commandType);
                    }
                }
            } else {
                command.executeOnline2();
            }
    }

}
