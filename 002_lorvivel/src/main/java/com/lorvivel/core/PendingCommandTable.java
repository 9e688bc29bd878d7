/*
 * Queues network commands as JSON in a table shared with other layers, using MARK to pick out this
 * layer's rows. enqueue stores a command's JSON unless the same command code is already pending.
 * getPendingCommands rebuilds Command objects in insertion order through CommandFactory, and
 * clearTable deletes only marked rows.
 */
package com.lorvivel.core;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.service.commands.Command;
import com.lorvivel.android.service.commands.CommandFactory;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Table of pending network commands.
 */
public class PendingCommandTable extends BaseSyncHandler {
    private static PendingCommandTable instance = null;

    /** The LIKE pattern of the mark Command.toJson gives this layer's rows; 001 rows lack it. */
    public static final String[] MARK = {"%\"layer\":\"002\"%"};

    public static PendingCommandTable getInstance() {
        if (instance == null) {
            instance = new PendingCommandTable();
        }
        return instance;
    }

    @Override
    public String getTableName() {
        return "table_network_pending_commands";
    }

    /** Clears this layer's rows only. */
    @Override
    public void clearTable(Context context) {
        // Passes MARK as the LIKE argument, so rows without the layer mark stay in the table.
        DatabaseManager.getInstance(context).getDatabase().delete(getTableName(), "column_json_bundle LIKE ?", MARK);
    }

    private ContentValues toValues(JSONObject data) {
        ContentValues values = new ContentValues();
        values.put("column_json_bundle", data.toString());
        return values;
    }

    public void enqueue(Command command) {
        // a command type already queued is not added again, except type 26
        ArrayList<Command> cmds = getPendingCommands(command.getService());
        for (int i=0; i < cmds.size(); i++) {
            if (command.getCommand() != 26 &&
                    command.getCommand() == cmds.get(i).getCommand()) {
                return;
            }
        }


        ContentValues values = toValues(command.toJson());
        DatabaseManager manager = DatabaseManager.getInstance(command.getService());
        manager.getDatabase().insert(getTableName(), null, values);
    }

    public ArrayList<Command> getPendingCommands(Service service) {
        ArrayList<Command> commands = new ArrayList<Command>();
        DatabaseManager manager = DatabaseManager.getInstance(service);
        // Reads only the JSON bundle of this layer's rows, oldest id first.
        Cursor c = manager.getDatabase().query(
                getTableName(),
                new String[] { "column_json_bundle" },
                "column_json_bundle LIKE ?", MARK, null, null, "id ASC", null);
        // Rows whose JSON fails to parse are logged and skipped, as are rows for which
        // CommandFactory returns null, so the list can be shorter than the row count.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            try {
                Command command = fromCursor(service, c);
                if (command != null) {
                    commands.add(command);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            c.moveToNext();
        }
        c.close();
        return commands;
    }

    private Command fromCursor(Service service, Cursor cursor) throws JSONException {
        String data = cursor.getString(cursor.getColumnIndex("column_json_bundle"));
        return CommandFactory.create(service, new JSONObject(data));
    }
}
