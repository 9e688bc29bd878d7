package com.lorvivel.wtf;

import android.content.Context;

import com.lorvivel.android.service.CommandService;
import com.lorvivel.command.ServiceCommand;

/**
 * Runs a parsed command the way the 001 command service dispatches one (CommandService.run).
 */
public final class CommandExecutor {

    public static void execute(Context context, ServiceCommand command) {
        CommandService.run(context, command);
    }
}
