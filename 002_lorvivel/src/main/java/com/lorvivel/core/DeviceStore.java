/*
 * Persists devices to SQLite and rebuilds them from it. saveDevice writes one devices row holding
 * the scalar fields, with capabilities and labels as JSON text, then a row for each action, event
 * and trigger, each of their args and each arg's constraints. Actions, events and triggers carry
 * the device's id, args their owner's row id, and constraints their arg's row id. getAllDevices
 * and getDeviceByName pass each devices row to cursorToDevice, which goes through loadActions,
 * loadEvents and loadTriggers down to loadArgs and loadConstraints, one query per level. All
 * methods use the one database that DatabaseManager hands out.
 */
package com.lorvivel.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lorvivel.android.object.ArgConstraint;
import com.lorvivel.android.object.DeviceAction;
import com.lorvivel.android.object.DeviceArg;
import com.lorvivel.android.object.DeviceEvent;
import com.lorvivel.android.object.DeviceTrigger;
import com.lorvivel.android.object.Label;
import com.lorvivel.command.CapabilitiesTableHandler;
import com.lorvivel.resources.device.Capability;
import com.lorvivel.resources.device.Device;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class DeviceStore extends BaseSyncHandler {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static DeviceStore instance = null;

    public static DeviceStore getInstance() {
        if (instance == null) {
            instance = new DeviceStore();
        }
        return instance;
    }

    /**
     * device.actions, events and triggers must be non-null; an empty list just adds no rows. The
     * inserts are not grouped in a transaction here.
     */
    public void saveDevice(Context ctx, Device device) {
        SQLiteDatabase db = DatabaseManager.getInstance(ctx).getDatabase();

        ContentValues deviceValues = deviceToValues(device);
        // The device's own id goes into the device_id column; the row id this insert returns is
        // not used.
        db.insert(getTableName(), null, deviceValues);

        // The "args" rows of actions, events and triggers are told apart only by arg_owner_id, so
        // the three tables take their row ids from one count, past every id any of them has used.
        Cursor seq = db.rawQuery("select max(seq) from sqlite_sequence where name in ('deice_actions', 'device_events', 'device_triggers')", null);
        // Example: if the highest sequence among the three tables is 7, the first action gets id 8
        // and the next 9, and the count runs on through events and triggers. If the cursor has no
        // row, the count starts from 0.
        long ownerId = seq.moveToFirst() ? seq.getLong(0) : 0;
        seq.close();

        for (DeviceAction action : device.actions) {
            ContentValues actionValues = actionToValues(action, device.getId());
            // The explicit id replaces the table's own numbering, and the row id that insert
            // returns becomes arg_owner_id for this action's args.
            actionValues.put("id", ++ownerId);
            int actionId = (int) db.insert("deice_actions", null, actionValues);
            for (DeviceArg arg : action.args) {
                ContentValues argValues = argToValues(arg, actionId);
                // The returned arg row id becomes arg_id for its constraints, and argFromCursor
                // later reads it back from the arg row's id column.
                int argId = (int) db.insert("args", null, argValues);
                for (ArgConstraint constraint : arg.constraints) {
                    ContentValues constraintValues = constraintToValues(constraint, argId);
                    db.insert("constraints", null, constraintValues);
                }
            }
        }

        // Events use the same three levels, and ownerId keeps counting from where the actions
        // stopped.
        for (DeviceEvent event : device.events) {
            ContentValues eventValues = eventToValues(event, device.getId());
            eventValues.put("id", ++ownerId);
            int eventId = (int) db.insert("device_events", null, eventValues);
            for (DeviceArg arg : event.args) {
                ContentValues argValues = argToValues(arg, eventId);
                int argId = (int) db.insert("args", null, argValues);
                for (ArgConstraint constraint : arg.constraints) {
                    ContentValues constraintValues = constraintToValues(constraint, argId);
                    db.insert("constraints", null, constraintValues);
                }
            }
        }


        // Triggers come last on the same count, so each owner id is distinct within one save.
        for (DeviceTrigger trigger : device.triggers) {
            ContentValues triggerValues = triggerToValues(trigger, device.getId());
            triggerValues.put("id", ++ownerId);
            int triggerId = (int) db.insert("device_triggers", null, triggerValues);
            for (DeviceArg arg : trigger.args) {
                ContentValues argValues = argToValues(arg, triggerId);
                int argId = (int) db.insert("args", null, argValues);
                for (ArgConstraint constraint : arg.constraints) {
                    ContentValues constraintValues = constraintToValues(constraint, argId);
                    db.insert("constraints", null, constraintValues);
                }
            }
        }
    }

    /**
     * Events and triggers use tech_name and human_name, while actions use action and human; the
     * readers below expect exactly these column names.
     */
    private ContentValues eventToValues(DeviceEvent event, int deviceId) {
        ContentValues values = new ContentValues();
        values.put("device_id", deviceId);
        values.put("tech_name", event.techName);
        values.put("human_name", event.humanName);
        return values;
    }

    private ContentValues constraintToValues(ArgConstraint constraint, int argId) {
        ContentValues values = new ContentValues();
        values.put("arg_id", argId);
        values.put("operator", constraint.operator);
        values.put("first_value", constraint.firstValue);
        values.put("second_value", constraint.secondValue);
        return values;
    }

    /**
     * The int is the owner's row id (an action, event or trigger), stored as arg_owner_id.
     */
    private ContentValues argToValues(DeviceArg arg, int arg_id) {
        ContentValues values = new ContentValues();
        values.put("arg_owner_id", arg_id);
        values.put("arg", arg.name);
        values.put("type", arg.type);
        return values;
    }

    private ContentValues actionToValues(DeviceAction action, int deviceId) {
        ContentValues values = new ContentValues();
        values.put("device_id", deviceId);
        values.put("action", action.action);
        values.put("human", action.humanName);
        return values;
    }

    private ContentValues triggerToValues(DeviceTrigger trigger, int deviceId) {
        ContentValues values = new ContentValues();
        values.put("device_id", deviceId);
        values.put("tech_name", trigger.techName);
        values.put("human_name", trigger.humanName);
        // parseOperators reads this text back by dropping a leading [ and the last character, then
        // splitting on commas.
        values.put("operators", trigger.operators.toString());
        return values;

    }

    /**
     * Capabilities and labels become JSON array text built from each item's toJson, in list order,
     * and cursorToDevice parses the same columns. An empty list is stored as [].
     */
    private ContentValues deviceToValues(Device device) {
        ContentValues deviceValues = new ContentValues();
        deviceValues.put("device_id", device.getId());
        deviceValues.put("name", device.getName());
        deviceValues.put("vendor", device.getVendor());
        deviceValues.put("type", device.getType());
        deviceValues.put("image", device.getImage());

        JSONArray caps = new JSONArray();

        for (int i = 0; i < device.getCapabilities().size(); i++) {
            caps.put(device.getCapabilities().get(i).toJson());
        }
        deviceValues.put("capabilities", caps.toString());

        JSONArray labels = new JSONArray();

        for (int i = 0; i < device.getLabels().size(); i++) {
            labels.put(device.getLabels().get(i).toJson());
        }
        deviceValues.put("labels", labels.toString());
        return deviceValues;
    }

    /**
     * Capabilities are looked up again by name through CapabilitiesTableHandler, so only the name is used
     * from the stored JSON. If the JSON is malformed, the list keeps only the items parsed before
     * the error. Actions, events and triggers each take their own queries, one more per arg for
     * its constraints.
     */
    private Device cursorToDevice(Context ctx, Cursor cursor) {

        ArrayList<Capability> caps = new ArrayList<Capability>();
        try {
            JSONArray jsonArr = new JSONArray(cursor.getString(cursor.getColumnIndex("capabilities")));

            for (int i = 0; i < jsonArr.length(); i++) {
                Capability c = Capability.fromJson(jsonArr.getJSONObject(i));
                Capability found = CapabilitiesTableHandler.findByName(ctx, c.getName());
                // A capability that the capabilities table lacks is left out, not added as null.
                if (found != null) {
                    caps.add(found);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<Label> labels = new ArrayList<Label>();
        try {
            // Labels are rebuilt entirely from the stored JSON, with no second table lookup.
            JSONArray jsonArr = new JSONArray(cursor.getString(cursor.getColumnIndex("labels")));

            for (int i = 0; i < jsonArr.length(); i++) {
                Label c = Label.fromJson(jsonArr.getJSONObject(i));
                labels.add(c);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The Device is built before its actions, events and triggers because the loaders read its
        // id.
        Device res = new Device(cursor.getInt(cursor.getColumnIndex("device_id")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("type")),
                cursor.getString(cursor.getColumnIndex("vendor")),
                cursor.getString(cursor.getColumnIndex("image")),
                caps,
                labels);

        res.actions = loadActions(ctx, res);
        res.events = loadEvents(ctx, res);
        res.triggers = loadTriggers(ctx, res);
        return res;
    }

    private ArrayList<DeviceTrigger> loadTriggers(Context ctx, Device device) {
        ArrayList<DeviceTrigger> triggers = new ArrayList<DeviceTrigger>();
        // Only rows saved under this device's id are read, and the cursor is closed after every
        // row has been converted.
        String where = "device_id = '" + device.getId() + "'";
        SQLiteDatabase db = DatabaseManager.getInstance(ctx).getDatabase();
        Cursor curTriggers = db.query("device_triggers", null, where, null, null, null, null);
        while (curTriggers.moveToNext()) {
            triggers.add(triggerFromCursor(ctx, curTriggers));
        }
        curTriggers.close();
        return triggers;
    }

    private DeviceTrigger triggerFromCursor(Context ctx, Cursor cur) {

        DeviceTrigger trigger = new DeviceTrigger();
        trigger.humanName = cur.getString(cur.getColumnIndex("human_name"));
        trigger.techName = cur.getString(cur.getColumnIndex("tech_name"));
        trigger.operators = parseOperators(cur.getString(cur.getColumnIndex("operators")));
        // The trigger row's id is the owner id its args were saved under in saveDevice; events and
        // actions read theirs the same way.
        trigger.args = loadArgs(ctx, cur.getInt(cur.getColumnIndex("id")));
        return trigger;
    }

    // Parses the stored list text ("[a, b]") back into its items
    private ArrayList<String> parseOperators(String str) {
        ArrayList<String> res = new ArrayList<String>();
        // Example: "[a, b]" gives start 1 and inner "a, b", which is split and trimmed to a and b.
        // "[]" gives an empty inner and so an empty list. The last character is always dropped,
        // and str must be non-null and non-empty.
        int start = str.startsWith("[") && str.length() > 1 ? 1 : 0;
        String inner = str.substring(start, str.length() - 1);
        if (TextUtils.isEmpty(inner)) {
            return res;
        }
        String[] split = inner.split(",");
        for (String s : split) {
            res.add(s.trim());
        }
        return res;
    }

    private ArrayList<DeviceEvent> loadEvents(Context ctx, Device device) {
        ArrayList<DeviceEvent> events = new ArrayList<DeviceEvent>();
        String where = "device_id = '" + device.getId() + "'";
        SQLiteDatabase db = DatabaseManager.getInstance(ctx).getDatabase();
        Cursor curEvents = db.query("device_events", null, where, null, null, null, null);
        while (curEvents.moveToNext()) {
            events.add(eventFromCursor(ctx, curEvents));
        }
        curEvents.close();
        return events;
    }

    private DeviceEvent eventFromCursor(Context ctx, Cursor cur) {
        DeviceEvent event = new DeviceEvent();
        event.humanName = cur.getString(cur.getColumnIndex("human_name"));
        event.techName = cur.getString(cur.getColumnIndex("tech_name"));
        event.args = loadArgs(ctx, cur.getInt(cur.getColumnIndex("id")));
        return event;
    }

    private ArrayList<DeviceAction> loadActions(Context ctx, Device device) {
        ArrayList<DeviceAction> actions = new ArrayList<DeviceAction>();
        String where = "device_id = '" + device.getId() + "'";
        SQLiteDatabase db = DatabaseManager.getInstance(ctx).getDatabase();
        Cursor curActions = db.query("deice_actions", null, where, null, null, null, null);
        while (curActions.moveToNext()) {
            actions.add(actionFromCursor(ctx, curActions));
        }
        curActions.close();
        return actions;
    }

    private DeviceAction actionFromCursor(Context ctx, Cursor cur) {
        DeviceAction action = new DeviceAction();
        action.action = cur.getString(cur.getColumnIndex("action"));
        action.humanName = cur.getString(cur.getColumnIndex("human"));
        action.args = loadArgs(ctx, cur.getInt(cur.getColumnIndex("id")));
        return action;
    }

    /**
     * Because actions, events and triggers take their ids from one count in saveDevice, an owner
     * id matches the args of only one owner.
     */
    private ArrayList<DeviceArg> loadArgs(Context ctx, int id) {
        ArrayList<DeviceArg> res = new ArrayList<DeviceArg>();
        String where = "arg_owner_id = '" + id + "'";
        SQLiteDatabase db = DatabaseManager.getInstance(ctx).getDatabase();
        Cursor curArgs = db.query("args", null, where, null, null, null, null);
        while (curArgs.moveToNext()) {
            res.add(argFromCursor(ctx, curArgs));
        }
        curArgs.close();
        return res;
    }

    private DeviceArg argFromCursor(Context ctx, Cursor cur) {
        DeviceArg arg = new DeviceArg();
        arg.name = cur.getString(cur.getColumnIndex("arg"));
        arg.type = cur.getString(cur.getColumnIndex("type"));
        // The arg row's own "id" is the arg_id its constraints were saved under.
        int constraintId = cur.getColumnIndex("id");
        // getColumnIndex gives -1 when the cursor has no id column, and the arg then gets an empty
        // list rather than null.
        if (constraintId != -1) {
            arg.constraints = loadConstraints(ctx, arg, cur.getInt(constraintId));
        } else {
            arg.constraints = new ArrayList<ArgConstraint>();
        }
        return arg;

    }

    /**
     * Returns an empty list when no constraint row carries this arg_id.
     */
    private ArrayList<ArgConstraint> loadConstraints(Context ctx, DeviceArg arg, int arg_id) {
        ArrayList<ArgConstraint> res = new ArrayList<ArgConstraint>();
        String where = "arg_id = '" + arg_id + "'";
        SQLiteDatabase db = DatabaseManager.getInstance(ctx).getDatabase();
        Cursor curConstraints = db.query("constraints", null, where, null, null, null, null);
        while (curConstraints.moveToNext()) {
            res.add(constraintFromCursor(curConstraints));
        }
        curConstraints.close();
        return res;
    }

    private ArgConstraint constraintFromCursor(Cursor cur) {
        ArgConstraint action = new ArgConstraint();
        action.operator = cur.getString(cur.getColumnIndex("operator"));
        action.firstValue = cur.getString(cur.getColumnIndex("first_value"));
        action.secondValue = cur.getString(cur.getColumnIndex("second_value"));
        return action;
    }

    /**
     * Each device row costs further queries for its actions, events, triggers, args and
     * constraints. An empty devices table gives an empty list.
     */
    public ArrayList<Device> getAllDevices(Context appCt) {
        Cursor cur = DatabaseManager.getInstance(appCt).getDatabase().query(getTableName(), null, null, null, null, null, null);
        ArrayList<Device> devices = new ArrayList<Device>();
        while (cur.moveToNext()) {
            Device deviceFromCursor = cursorToDevice(appCt, cur);
            devices.add(deviceFromCursor);
        }
        cur.close();
        return devices;
    }

    public Device getDeviceByName(Context ctx, String device_name) {
        // Single quotes are doubled so the name can sit inside the quoted SQL literal below, so
        // a'b becomes a''b.
        if (!TextUtils.isEmpty(device_name) && device_name.contains("'")) {
            device_name = device_name.replace("'", "''");
        }


        // COLLATE NOCASE makes the match ignore ASCII letter case, so Lamp also finds lamp.
        String where = "name = '" + device_name + "'" + " COLLATE NOCASE";
        Cursor cur = DatabaseManager.getInstance(ctx).getDatabase().query(getTableName(), null, where, null, null, null, null);
        try {
            // If several rows match, only the first is returned, and if none match the result is
            // null. The finally block closes the cursor on the return path too, after
            // cursorToDevice has read it.
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                return cursorToDevice(ctx, cur);
            }
        } finally {
            cur.close();
        }
        return null;

    }

    public ArrayList<Capability> getCapabilities(Context context, String deviceName) {
        ArrayList<Capability> res = new ArrayList<Capability>();
        // A null or empty name returns an empty list without a query. An unknown name also gives
        // an empty list.
        if (TextUtils.isEmpty(deviceName)) {
            return res;
        }

        Device deviceByName = getDeviceByName(context, deviceName);
        if (deviceByName != null) {
            return deviceByName.getCapabilities();
        }
        return res;

    }


    @Override
    public String getTableName() {
        return "devices";
    }

    @Override
    public void clearTable(Context context) {
        super.clearTable(context);
        DatabaseManager.getInstance(context).getDatabase().delete("deice_actions", null, null);
        DatabaseManager.getInstance(context).getDatabase().delete("device_triggers", null, null);
        DatabaseManager.getInstance(context).getDatabase().delete("device_events", null, null);
        DatabaseManager.getInstance(context).getDatabase().delete("args", null, null);
        DatabaseManager.getInstance(context).getDatabase().delete("constraints", null, null);
    }
}
