/*
 * Keeps a queue of network commands as JSON strings in table_network_pending_commands, a table it
 * shares with rows written by core.PendingCommandTable. enqueue serializes a ServiceCommand into
 * one row and refuses a second pending entry of the same type, except for type 25.
 * getPendingCommands reads this layer's rows back in ascending id order and rebuilds each command
 * through fromJson. Rows that do not parse, or whose command id has no case, are left out of the
 * result but are not deleted from the table.
 */
package com.lorvivel.command;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.database.BaseTableHandler;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class PendingCommandTable extends BaseTableHandler {
    /**
     * Created lazily on the first getInstance call and shared after that.
     */
    private static PendingCommandTable instance = null;
    /**
     * NOT LIKE selection with one placeholder, bound from the argument array at query time, so
     * SQLite does the matching, ignoring case for ASCII letters.
     */
    static final String OWN_ROWS = "column_json_bundle NOT LIKE ?";

    @Override
    protected final String getTableName() {
        return "table_network_pending_commands";
    }

    @Override
    protected final Priority getPriority() {
        return Priority.HIGH;
    }

    public static PendingCommandTable getInstance() {
        if (instance == null) {
            instance = new PendingCommandTable();
        }
        return instance;
    }

    /**
     * Type 25 (PostEventCommand: each event is its own entry) is always appended. Any other type
     * is skipped when a command of the same type is already pending, so each such type has at
     * most one queued entry.
     */
    public static void enqueue(ServiceCommand command) {
        if (command.commandType != 25) {
            // This duplicate check reads and parses all of this layer's rows on every enqueue.
            ArrayList<ServiceCommand> commands = getPendingCommands(command.getContext());
            for (int i = 0; i < commands.size(); i++) {
                if (command.commandType == ((ServiceCommand) commands.get(i)).commandType) {
                    return;
                }
            }
        }
        // fromJson later switches on this JSON's "command" key, so a toJson result without it
        // would never be rebuilt.
        JSONObject json = command.toJson();
        ContentValues values = new ContentValues();
        values.put("column_json_bundle", json.toString());
        DatabaseHelper.getInstance(command.getContext()).insert("table_network_pending_commands", values);
    }

    public static ArrayList<ServiceCommand> getPendingCommands(Context context) {
        ArrayList<ServiceCommand> commands = new ArrayList();

        // The 002 core.PendingCommandTable's rows in this table carry its mark and are not this layer's.
        Cursor cursor = DatabaseHelper.getInstance(context).query("table_network_pending_commands", new String[]{"column_json_bundle"}, OWN_ROWS, com.lorvivel.core.PendingCommandTable.MARK, null, "id ASC", null);
        if (cursor != null) {
            try {
                // An empty cursor is after the last row at once, so the loop body never runs and
                // an empty list is returned.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // A bad JSON row skips only itself; any other exception ends the scan but
                    // keeps the commands read so far, and finally closes the cursor either way.
                    try {
                        ServiceCommand command = fromJson(context, new JSONObject(cursor.getString(cursor.getColumnIndex("column_json_bundle"))));
                        if (command != null) {
                            commands.add(command);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cursor.moveToNext();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        return commands;
    }

    /**
     * The command a row's json stands for, under the ids of CommandFactory; null for an id
     * without a case.
     */
    public static ServiceCommand fromJson(Context context, JSONObject serviceCommandJsonObject) {
        ServiceCommand command = null;
        switch (serviceCommandJsonObject.optInt("command", -1)) {
            case 1:
                command = new LoginCommand(context, serviceCommandJsonObject);
                break;
            case 2:
                command = new SignUpCommand(context, serviceCommandJsonObject);
                break;
            case 3:
                command = new SyncUserNodesCommand(context, serviceCommandJsonObject);
                break;
            case 4:
                command = new DeleteNodeCommand(context, serviceCommandJsonObject);
                break;
            case 7:
                command = new SyncSourceCommand(context, serviceCommandJsonObject);
                break;
            case 8:
                command = new SyncChannelsCommand(context, serviceCommandJsonObject);
                break;
            case 12:
                command = new SyncKnownDevicesCommand(context, serviceCommandJsonObject);
                break;
            case 13:
                command = new SyncCapabilitiesCommand(context, serviceCommandJsonObject);
                break;
            case 18:
                command = new NoOpCommand(context, serviceCommandJsonObject);
                break;
            case 20:
                command = new SyncVisibleDevicesCommand(context, serviceCommandJsonObject);
                break;
            case 24:
                command = new SyncEventDefinitionsCommand(context, serviceCommandJsonObject);
                break;
            case 25:
                command = new PostEventCommand(context, serviceCommandJsonObject);
                break;
            case 26:
                command = new SendPushRegistrationIdCommand(context, serviceCommandJsonObject);
                break;
            case 38:
                command = new SyncBluetoothGattCommand(context, serviceCommandJsonObject);
                break;
            case 28:
                command = new GetLabelsCommand(context, serviceCommandJsonObject);
                break;
            case 43:
                command = new UpdateLabelsCommand(context, serviceCommandJsonObject);
                break;
            case 44:
                command = new GetVersionStatusCommand(context, serviceCommandJsonObject);
                break;
            case 45:
                command = new SyncRatLogsCommand(context, serviceCommandJsonObject);
                break;
            case 50:
                command = new SubscribeApplicationToEvent(context, serviceCommandJsonObject);
                break;
            case 51:
                command = new SyncAuthorizedAppsCommand(context, serviceCommandJsonObject);
                break;
            case 57:
                command = new SyncDeviceStateCommand(context, serviceCommandJsonObject);
                break;
            case 62:
                command = new GeneralCommands(context, serviceCommandJsonObject);
                break;
            case 55:
                command = new CancelScheduledSyncCommand(context, serviceCommandJsonObject);
                break;
            case 60:
                command = new SyncSensorsCommand(context, serviceCommandJsonObject);
                break;
            case 56:
                command = new SendDebugLogsCommand(context, serviceCommandJsonObject);
                break;
            case 63:
                command = new SetExternalIdCommand(context, serviceCommandJsonObject);
                break;
        }
        return command;
    }
}
