package com.lorvivel.wtf;

import android.content.Context;

import com.lorvivel.command.NetworkUtils;
import com.lorvivel.command.ServiceCommand;

/**
 * Runs a parsed command the way the command services dispatch one: a command that needs
 * authentication goes online at once; otherwise the offline step runs, and the online step runs
 * with a network or is stored as pending without one. A null command is ignored.
 */
public final class CommandExecutor {

    public static void execute(Context context, ServiceCommand command) {
        if (command == null) {
            return;
        }
        if (command.requiresAuthentication()) {
            command.executeOnline2();
            return;
        }
        if (command.runsOffline()) {
            command.executeOffline();
        }
        if (command.runsOnline()) {
            if (NetworkUtils.isNetworkAvailable2(context)) {
                command.executeOnline2();
            } else {
                command.addPendingWithReason("No internet connection detected, not sending " + command.commandType);
            }
        }
    }
}
