package com.lorvivel.core;

import android.app.Service;
import android.content.ContentValues;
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


        // Appended as a new row, so it comes after existing commands in the ascending id order
        // used by getPendingCommands.
        ContentValues values = toValues(command.toJson());
        DatabaseManager manager = DatabaseManager.getInstance(command.getService());
        manager.getDatabase().insert(getTableName(), null, values);
    }

    public ArrayList<Command> getPendingCommands(Service service) {
        ArrayList<Command> commands = new ArrayList<Command>();
        DatabaseManager manager = DatabaseManager.getInstance(service);
        // Reads only the JSON bundle, oldest id first.
        Cursor c = manager.getDatabase().query(
                getTableName(),
                new String[] { "column_json_bundle" },
                null, null, null, null, "id ASC", null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            // Rows that fail to parse, or for which CommandFactory returns null, are skipped but
            // stay in the table.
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
