/*
 * Stores a Device across several SQLite tables and rebuilds it from them. insertDevice2 writes one
 * "devices" row, with capabilities and labels held as JSON array text, then one row per action,
 * event and trigger, each followed by its "args" rows and each arg by its "constraints" rows, all
 * in one transaction. Reading runs the same chain downward: getAllDevices and getDeviceByName hand
 * each "devices" row to deviceFromCursor, which runs separate queries for actions, events and
 * triggers, then each one's args, then each arg's constraints. clearTable empties the table named
 * by getTableName through the base class and then the five child tables.
 */
package com.lorvivel.command;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorvivel.android.database.BaseTableHandler;
import com.lorvivel.android.object.ArgConstraint;
import com.lorvivel.android.object.DeviceAction;
import com.lorvivel.android.object.DeviceArg;
import com.lorvivel.android.object.DeviceEvent;
import com.lorvivel.android.object.DeviceTrigger;
import com.lorvivel.android.object.Label;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.resources.device.Capability;
import com.lorvivel.resources.device.Device;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.sqlite.database.sqlite.SQLiteDatabase;

public final class DeviceTableHandler extends BaseTableHandler {

    private static DeviceTableHandler instance = null;

    /**
     * This method is a singleton implementation by which you can retrieve only one instance of DeviceTableHandler.
     */
    public static DeviceTableHandler getInstance() {
        if (instance == null) {
            instance = new DeviceTableHandler();
        }

        return instance;
    }

    /**
     * Returns without writing if the database is null or read-only, or if device is null. Any
     * exception inside the try is logged and skips setTransactionSuccessful, so endTransaction
     * rolls back every row written for this device, not only the failing one.
     */
    public static void insertDevice2(Context context, Device device) {
        ContentValues values;
        int devId, eventId, argId;

        DatabaseHelper dbHandler = DatabaseHelper.getInstance(context);

        final SQLiteDatabase db = dbHandler.dbHelper.getWritableDatabase();

        if (db == null || db.isReadOnly()) {
            return;
        }

        if (device == null) {
            return;
        }
        final String table_name = "devices";
        if (TextUtils.isEmpty(table_name)) {
            return;
        }

        // Writers that lock on DatabaseHelper.writeLock run one at a time, so a device's rows are
        // never interleaved with another writer's rows.
        synchronized (DatabaseHelper.writeLock) {
            try {
                db.beginTransaction();

                // The device id comes from the object, not from the insert, and is written as
                // device_id on the "devices" row and on every action, event and trigger row, which
                // is what the query methods later filter on.
                devId = device.getId();

                values = new ContentValues();

                values.put("device_id", devId);
                values.put("name", device.getName());
                values.put("vendor", device.getVendor());
                values.put("type", device.getType());
                values.put("image", device.getImage());

                // Each capability is stored as its toJson object. On read, deviceFromCursor parses
                // them back only to get names, then swaps in the copy held by
                // CapabilitiesTableHandler.
                JSONArray capabilitiesArray = new JSONArray();

                for (int i = 0; i < device.getCapabilities().size(); i++) {
                    capabilitiesArray.put(device.getCapabilities().get(i).toJson());
                }

                values.put("capabilities", capabilitiesArray.toString());

                JSONArray labelsArray = new JSONArray();

                for (int i = 0; i < device.getLabels().size(); i++) {
                    labelsArray.put(device.getLabels().get(i).toJson());
                }

                values.put("labels", labelsArray.toString());

                db.insert(table_name, null, values);

                // The "args" rows of actions, events and triggers are told apart only by
                // arg_owner_id, so the three tables take their row ids from one count, past every
                // id any of them has used.
                Cursor seq = db.rawQuery("select max(seq) from sqlite_sequence where name in ('deice_actions', 'device_events', 'device_triggers')", null);
                // If the query yields no row, counting starts at 0, so the first owner row gets id
                // 1. Example: if the highest seq across the three tables is 12 and the device has
                // two actions, one event and one trigger, they get ids 13 and 14, then 15, then
                // 16.
                long ownerId = seq.moveToFirst() ? seq.getLong(0) : 0;
                seq.close();

                for (DeviceAction ev : device.actions) {
                    values = new ContentValues();

                    // Pre-increment, so each row takes the next unused id and ownerId ends at the
                    // last id written.
                    values.put("id", ++ownerId);
                    values.put("device_id", devId);
                    values.put("action", ev.action);
                    values.put("human", ev.humanName);

                    // The row id returned by insert becomes arg_owner_id for this action's args.
                    // It is narrowed to int.
                    eventId = (int) db.insert("deice_actions", null, values);

                    // argId is the row id of the args row just written, and it links that arg's
                    // constraints to it through arg_id.
                    for (DeviceArg nodeGroup : ev.args) {
                        argId = (int) db.insert("args", null, argumentValues(nodeGroup, eventId));

                        for (ArgConstraint key_val : nodeGroup.constraints) {
                            db.insert("constraints", null, constraintValues(key_val, argId));
                        }
                    }
                }

                // Events continue the same ownerId count that the actions used, so an event id
                // never equals an action id written in this call.
                for (DeviceEvent ev : device.events) {
                    values = new ContentValues();

                    values.put("id", ++ownerId);
                    values.put("device_id", devId);
                    values.put("tech_name", ev.techName);
                    values.put("human_name", ev.humanName);

                    eventId = (int) db.insert("device_events", null, values);

                    for (DeviceArg nodeGroup : ev.args) {
                        argId = (int) db.insert("args", null, argumentValues(nodeGroup, eventId));

                        for (ArgConstraint key_val : nodeGroup.constraints) {
                            db.insert("constraints", null, constraintValues(key_val, argId));
                        }
                    }
                }

                // Triggers continue the shared count after the events.
                for (DeviceTrigger ev : device.triggers) {
                    values = new ContentValues();

                    values.put("id", ++ownerId);
                    values.put("device_id", devId);
                    values.put("tech_name", ev.techName);
                    values.put("human_name", ev.humanName);
                    // The operators' toString text is stored as written. parseOperators reverses
                    // it on read, so a stored "[GT, LT]" comes back as GT and LT.
                    values.put("operators", ev.operators.toString());

                    eventId = (int) db.insert("device_triggers", null, values);

                    for (DeviceArg nodeGroup : ev.args) {
                        argId = (int) db.insert("args", null, argumentValues(nodeGroup, eventId));

                        for (ArgConstraint key_val : nodeGroup.constraints) {
                            db.insert("constraints", null, constraintValues(key_val, argId));
                        }
                    }
                }
                // Marked successful only after every row is written. Any earlier throw leaves it
                // unmarked, and the transaction then rolls back.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                dbHandler.logger.log(Logger.Level.ERROR, Logger.Category.DATABASE, "DatabaseHandler", "insertDevice()", e);
            } finally {
                // beginTransaction itself may throw before any transaction is open, so
                // endTransaction is called only when one is actually open.
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Maps an ArgConstraint onto a "constraints" row: operator, first_value and second_value.
     */
    private static ContentValues constraintValues(ArgConstraint groupInfo, int argId) {

        ContentValues values = new ContentValues();
        // arg_id is the row id returned when the owning "args" row was inserted, and
        // queryConstraints selects on it.
        values.put("arg_id", argId);
        values.put("operator", groupInfo.operator);
        values.put("first_value", groupInfo.firstValue);
        values.put("second_value", groupInfo.secondValue);

        return values;
    }

    /**
     * Maps a DeviceArg onto an "args" row. eventOwnerId is the row id of the owning action, event
     * or trigger.
     */
    private static ContentValues argumentValues(DeviceArg nodeGroup, int eventOwnerId) {

        ContentValues values = new ContentValues();
        values.put("arg_owner_id", eventOwnerId);
        values.put("arg", nodeGroup.name);
        values.put("type", nodeGroup.type);

        return values;
    }

    /**
     * Build device object from db data.
     */
    private static Device deviceFromCursor(Context context, Cursor cursor) {

        // A capability is kept only if Capability.fromJson parses it and CapabilitiesTableHandler
        // finds one with the same name. Any other entry is dropped, so the device can come back
        // with fewer capabilities than were stored.
        ArrayList<Capability> filtered_capabilities = new ArrayList<>();
        // A JSONException stops parsing at the failing element. Capabilities read before it stay
        // in the list, and the device is still built.
        try {
            JSONArray capabilitiesArray = new JSONArray(cursor.getString(cursor.getColumnIndex("capabilities")));

            for (int i = 0; i < capabilitiesArray.length(); i++) {
                Capability capability = Capability.fromJson(capabilitiesArray.getJSONObject(i));
                if (capability == null) continue;

                Capability capNew = CapabilitiesTableHandler.getInstance().findByName(context, capability.getName());
                if (null != capNew) {
                    filtered_capabilities.add(capNew);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Unlike capabilities, each parsed label is added as returned, with no null check and no
        // lookup elsewhere.
        ArrayList<Label> labels = new ArrayList<>();
        try {
            JSONArray labelsArray = new JSONArray(cursor.getString(cursor.getColumnIndex("labels")));

            for (int i = 0; i < labelsArray.length(); i++) {
                labels.add(Label.fromJson(labelsArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Columns are passed in the order id, name, type, vendor, image, then the two lists.
        Device d = new Device(cursor.getInt(cursor.getColumnIndex("device_id")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("type")),
                cursor.getString(cursor.getColumnIndex("vendor")),
                cursor.getString(cursor.getColumnIndex("image")),
                filtered_capabilities, labels
        );

        // Each list is filled by its own queries. Example: two actions with three args each cost
        // one actions query, two args queries and six constraints queries.
        d.actions = queryActions(context, d);
        d.events = queryEvents(context, d);
        d.triggers = queryTriggers(context, d);

        return d;
    }

    /**
     * Returns an empty list if the cursor is null or the device has no triggers.
     */
    private static ArrayList<DeviceTrigger> queryTriggers(Context context, Device device) {

        ArrayList<DeviceTrigger> list = new ArrayList<>();

        String whereClause = "device_id = ?";
        String[] whereArgs = new String[]{String.valueOf(device.getId())};

        Cursor cursor = DatabaseHelper.getInstance(context).query("device_triggers", null, whereClause, whereArgs, null, null, null);

        if (cursor != null) {
            try {
                // An exception on any row, for example from parseOperators, ends the loop.
                // Triggers read before it are returned and later ones are lost.
                while (cursor.moveToNext()) {
                    DeviceTrigger ev = new DeviceTrigger();

                    ev.humanName = cursor.getString(cursor.getColumnIndex("human_name"));
                    ev.techName = cursor.getString(cursor.getColumnIndex("tech_name"));
                    ev.operators = parseOperators(cursor.getString(cursor.getColumnIndex("operators")));
                    // The "id" column holds the shared owner id given out in insertDevice2, so it
                    // matches only this trigger's args.
                    ev.args = queryArguments(context, cursor.getInt(cursor.getColumnIndex("id")));

                    list.add(ev);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Drops the first and final characters, splits the rest on commas and trims each piece. An
     * empty stored list gives no operators. A null or empty
     * string throws, and the caller's catch then stops reading any further triggers.
     */
    private static ArrayList<String> parseOperators(String operators) {
        ArrayList<String> list = new ArrayList<>();
        String clen = operators.substring(1, operators.length() - 1);
        if (clen.trim().isEmpty()) {
            return list;
        }
        // Example: "[GT, LT]" becomes "GT, LT", splits into "GT" and " LT", and trimming gives GT
        // and LT.
        String[] temp = clen.split(",");
        for (String tmp : temp) {
            list.add(tmp.trim());
        }
        return list;
    }

    /**
     * Same pattern as queryTriggers, reading "device_events" rows that have no operators column.
     */
    private static ArrayList<DeviceEvent> queryEvents(Context context, Device device) {

        ArrayList<DeviceEvent> list = new ArrayList<>();

        String whereClause = "device_id = ?";
        String[] whereArgs = new String[]{String.valueOf(device.getId())};

        Cursor cursor = DatabaseHelper.getInstance(context).query("device_events", null, whereClause, whereArgs, null, null, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    DeviceEvent ev = new DeviceEvent();

                    ev.humanName = cursor.getString(cursor.getColumnIndex("human_name"));
                    ev.techName = cursor.getString(cursor.getColumnIndex("tech_name"));
                    ev.args = queryArguments(context, cursor.getInt(cursor.getColumnIndex("id")));

                    list.add(ev);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Reads "deice_actions", the same table name insertDevice2 writes to, and fills action and
     * humanName from the "action" and "human" columns.
     */
    private static ArrayList<DeviceAction> queryActions(Context context, Device device) {

        ArrayList<DeviceAction> list = new ArrayList<>();

        String whereClause = "device_id = ?";
        String[] whereArgs = new String[]{String.valueOf(device.getId())};

        Cursor cursor = DatabaseHelper.getInstance(context).query("deice_actions", null, whereClause, whereArgs, null, null, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    DeviceAction ev = new DeviceAction();

                    ev.action = cursor.getString(cursor.getColumnIndex("action"));
                    ev.humanName = cursor.getString(cursor.getColumnIndex("human"));
                    ev.args = queryArguments(context, cursor.getInt(cursor.getColumnIndex("id")));

                    list.add(ev);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * arg_owner_id may come from an action, an event or a trigger. Because those ids are drawn
     * from one count, an owner id matches only the args of that one owner.
     */
    private static ArrayList<DeviceArg> queryArguments(Context context, int event_owner_id) {
        ArrayList<DeviceArg> list = new ArrayList<>();

        String whereClause = "arg_owner_id = ?";
        String[] whereArgs = new String[]{String.valueOf(event_owner_id)};

        Cursor cursor = DatabaseHelper.getInstance(context).query("args", null, whereClause, whereArgs, null, null, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    DeviceArg ev = new DeviceArg();

                    ev.name = cursor.getString(cursor.getColumnIndex("arg"));
                    ev.type = cursor.getString(cursor.getColumnIndex("type"));

                    // The arg's own row id is the arg_id that its constraints were stored under.
                    int col = cursor.getColumnIndex("id");

                    // getColumnIndex returns -1 when the column is absent. The arg then gets an
                    // empty constraint list rather than a query on a bad index.
                    if (col != -1) {
                        ev.constraints = queryConstraints(context, cursor.getInt(col));
                    } else {
                        ev.constraints = new ArrayList<>();
                    }

                    list.add(ev);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns every constraint stored under argId in cursor order. An exception keeps the rows
     * read so far and drops the rest.
     */
    private static ArrayList<ArgConstraint> queryConstraints(Context context, int argId) {

        ArrayList<ArgConstraint> list = new ArrayList<>();

        String whereClause = "arg_id = ?";
        String[] whereArgs = new String[]{String.valueOf(argId)};

        Cursor cursor = DatabaseHelper.getInstance(context).query("constraints", null, whereClause, whereArgs, null, null, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ArgConstraint ev = new ArgConstraint();

                    ev.operator = cursor.getString(cursor.getColumnIndex("operator"));
                    ev.firstValue = cursor.getString(cursor.getColumnIndex("first_value"));
                    ev.secondValue = cursor.getString(cursor.getColumnIndex("second_value"));

                    list.add(ev);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Return devices list
     */
    public static ArrayList<Device> getAllDevices(Context context) {
        final String table_name = "devices";

        Cursor cursor = DatabaseHelper.getInstance(context).query(table_name, null, null, null, null, null, null);

        ArrayList<Device> list = new ArrayList<>();

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    list.add(deviceFromCursor(context, cursor));
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    public static Device getDeviceByName(Context context, String device_name) {
        final String table_name = "devices";

        // COLLATE NOCASE makes the match ignore case, so "lamp" finds a device stored as "Lamp".
        String whereClause = "name = ? COLLATE NOCASE";
        String[] whereArgs = new String[]{device_name};

        Cursor cursor = DatabaseHelper.getInstance(context).query(table_name, null, whereClause, whereArgs, null, null, null);

        if (cursor != null) {
            try {
                // If several rows match, only the first is returned. With no match or an exception
                // the method returns null, and the finally block closes the cursor on every path,
                // including the early return.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    return deviceFromCursor(context, cursor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    @Override
    protected final String getTableName() {
        return "devices";
    }

    @Override
    protected final Priority getPriority() {
        return Priority.HIGH_NEVER_ERASE;
    }

    @Override
    public final void clearTable(Context context) {
        // After the base class runs, the child tables are deleted as a list through
        // DatabaseHelper.deleteTables.
        super.clearTable(context);

        List<String> list = new ArrayList<>(5);

        list.add("deice_actions");
        list.add("device_triggers");
        list.add("device_events");
        list.add("args");
        list.add("constraints");

        DatabaseHelper.getInstance(context).deleteTables(list);
    }
}
