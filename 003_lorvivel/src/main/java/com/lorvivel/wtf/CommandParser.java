package com.lorvivel.wtf;

import android.content.Context;

import com.lorvivel.command.PendingCommandTable;
import com.lorvivel.command.ServiceCommand;

import org.json.JSONObject;

/**
 * Rebuilds a serialised command (the json a command's toJson writes, its id under "command") as
 * the command the pending-command table restores for that id; null for an unknown id.
 */
public final class CommandParser {

    public static ServiceCommand parse(Context context, JSONObject commandJson) {
        return PendingCommandTable.fromJson(context, commandJson);
    }
}
