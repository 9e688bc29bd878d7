/*
 * Maps Device objects to and from the devices table and its child tables: deice_actions,
 * device_events, device_triggers, args and constraints. For writing, DatabaseHelper.insertDevice2
 * calls the static *ToValues builders and assigns the ids. Reading starts at getAll or getByName.
 * deviceFromCursor then loads the device's actions, events and triggers by device_id; each of
 * those loads its args by owner id, and each arg loads its constraints by arg id. Capabilities and
 * labels are stored as JSON text in the devices row, and capabilities are resolved against
 * CapabilitiesTableHandler when loaded.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorvivel.command.CapabilitiesTableHandler;
import com.lorvivel.android.object.ArgConstraint;
import com.lorvivel.android.object.DeviceAction;
import com.lorvivel.android.object.DeviceArg;
import com.lorvivel.android.object.DeviceEvent;
import com.lorvivel.android.object.Label;
import com.lorvivel.android.object.DeviceTrigger;
import com.lorvivel.resources.device.Capability;
import com.lorvivel.resources.device.Device;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DeviceHandler extends BaseTableHandler {

	private static DeviceHandler instance = null;

	/**
	 * Created lazily without locking; the handler holds no state apart from this field.
	 */
	public static DeviceHandler getInstance() {
		if (instance == null) {
			instance = new DeviceHandler();
		}
		return instance;
	}

	@Override
	public Priority getPriority() {
		return Priority.HIGH_NEVER_ERASE;
	}

	/**
	 * Writes to getTableName(), that is devices, and stores every child row in the same call.
	 */
	public void saveDevice(Context context, Device device) {
		DatabaseHelper.getInstance(context).insertDevice2(getTableName(), device);
	}

	/**
	 * No id is set here, because insertDevice2 adds one from its shared count before inserting.
	 */
	static ContentValues eventToValues(DeviceEvent e, int deviceId) {
		ContentValues cv = new ContentValues();
		cv.put("device_id", deviceId);
		cv.put("tech_name", e.techName);
		cv.put("human_name", e.humanName);
		return cv;
	}

	/**
	 * parentId is the args row id from insertDevice2, and loadConstraints later queries by this
	 * arg_id.
	 */
	static ContentValues constraintToValues(ArgConstraint c, int parentId) {
		ContentValues cv = new ContentValues();
		cv.put("arg_id", parentId);
		cv.put("operator", c.operator);
		cv.put("first_value", c.firstValue);
		cv.put("second_value", c.secondValue);
		return cv;
	}

	/**
	 * arg_owner_id is the only link from an arg back to its action, event or trigger, and loadArgs
	 * queries by it.
	 */
	static ContentValues argToValues(DeviceArg arg, int parentId) {
		ContentValues cv = new ContentValues();
		cv.put("arg_owner_id", parentId);
		cv.put("arg", arg.name);
		cv.put("type", arg.type);
		return cv;
	}

	/**
	 * Action rows use the columns action and human, while events and triggers use tech_name and
	 * human_name.
	 */
	static ContentValues actionToValues(DeviceAction a, int deviceId) {
		ContentValues cv = new ContentValues();
		cv.put("device_id", deviceId);
		cv.put("action", a.action);
		cv.put("human", a.humanName);
		return cv;
	}

	static ContentValues triggerToValues(DeviceTrigger trigger, int deviceId) {
		ContentValues cv = new ContentValues();
		cv.put("device_id", deviceId);
		cv.put("tech_name", trigger.techName);
		cv.put("human_name", trigger.humanName);
		// Kept as one text column through toString rather than in a child table; parseOperators
		// reverses it.
		cv.put("operators", trigger.operators.toString());
		return cv;
	}

	/**
	 * Capabilities and labels are each written as a JSON array of their toJson objects; an empty
	 * list is stored as [].
	 */
	static ContentValues deviceToValues(Device device) {
		ContentValues cv = new ContentValues();
		cv.put("device_id", device.getId());
		cv.put("name", device.getName());
		cv.put("vendor", device.getVendor());
		cv.put("type", device.getType());
		cv.put("image", device.getImage());

		JSONArray capabilities = new JSONArray();
		for (int i = 0; i < device.getCapabilities().size(); i++) {
			capabilities.put(device.getCapabilities().get(i).toJson());
		}
		cv.put("capabilities", capabilities.toString());

		JSONArray labels = new JSONArray();
		for (int i = 0; i < device.getLabels().size(); i++) {
			labels.put(device.getLabels().get(i).toJson());
		}
		cv.put("labels", labels.toString());

		return cv;
	}

	/**
	 * Reads the cursor's current row. Malformed JSON is printed and leaves that list empty, or
	 * holding only the entries parsed before the error. Each capability is replaced by the
	 * CapabilitiesTableHandler entry found by its name, so only the stored name is used.
	 */
	private Device deviceFromCursor(Context context, Cursor cursor) {
		ArrayList<Capability> capabilities = new ArrayList<>();
		try {
			JSONArray jsonArray = new JSONArray(cursor.getString(cursor.getColumnIndex("capabilities")));
			for (int i = 0; i < jsonArray.length(); i++) {
				Capability capability = Capability.fromJson(jsonArray.getJSONObject(i));
				Capability found = CapabilitiesTableHandler.findByName(context, capability.getName());
				// A capability that the capabilities table lacks is left out, not added as null.
				if (found != null) {
					capabilities.add(found);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        ArrayList<Label> labels=new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(cursor.getString(cursor.getColumnIndex("labels")));
            for (int i = 0; i < jsonArray.length(); i++) {
                labels.add(Label.fromJson(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
			e.printStackTrace();
        }
		Device d = new Device(cursor.getInt(cursor.getColumnIndex("device_id")), cursor.getString(cursor.getColumnIndex("name")),
				cursor.getString(cursor.getColumnIndex("type")), cursor.getString(cursor.getColumnIndex("vendor")),
				cursor.getString(cursor.getColumnIndex("image")), capabilities,labels);

		// Each loader runs its own query: one per child table for the device, plus one args query
		// per action, event and trigger, plus one constraints query per arg.
		d.actions = loadActions(context, d);
		d.events = loadEvents(context, d);
		d.triggers = loadTriggers(context, d);

		return d;
	}

	private ArrayList<DeviceTrigger> loadTriggers(Context context, Device d) {
		ArrayList<DeviceTrigger> ret = new ArrayList<DeviceTrigger>();
		String where = "device_id = '" + d.getId() + "'";
		// moveToNext from the starting position returns false at once when the device has no
		// triggers, giving an empty list.
		Cursor cursor = DatabaseHelper.getInstance(context).query2("device_triggers", null, where, null, null, null, null, null);
		while (cursor.moveToNext()) {
			ret.add(triggerFromCursor(context, cursor));
		}
		cursor.close();

		return ret;
	}

	private DeviceTrigger triggerFromCursor(Context context, Cursor cursor) {
		DeviceTrigger t = new DeviceTrigger();
		t.humanName = cursor.getString(cursor.getColumnIndex("human_name"));
		t.techName = cursor.getString(cursor.getColumnIndex("tech_name"));
		t.operators = parseOperators(cursor.getString(cursor.getColumnIndex("operators")));
		// The row's id is the owner id that this trigger's args were stored under.
		int id = cursor.getInt(cursor.getColumnIndex("id"));
		t.args = loadArgs(context, id);
		return t;
	}

	// Parses the list text written by triggerToValues, e.g. "[a, b]".
	private ArrayList<String> parseOperators(String values) {
		ArrayList<String> ret = new ArrayList<String>();
		// The last character is always dropped, then a leading [ if present. "[a, b]" becomes "a,
		// b", which is split on commas and trimmed to a and b; "[]" gives an empty list.
		values = values.substring(0, values.length() - 1);
		if (values.startsWith("[")) {
			values = values.substring(1);
		}
		String[] vals = values.split(",");
		for (String v : vals) {
			if (!v.trim().isEmpty()) {
				ret.add(v.trim());
			}
		}
		return ret;
	}

	private ArrayList<DeviceEvent> loadEvents(Context context, Device d) {
		ArrayList<DeviceEvent> ret = new ArrayList<DeviceEvent>();
		String where = "device_id = '" + d.getId() + "'";
		Cursor cursor = DatabaseHelper.getInstance(context).query2("device_events", null, where, null, null, null, null, null);
		while (cursor.moveToNext()) {
			ret.add(eventFromCursor(context, cursor));
		}
		cursor.close();

		return ret;
	}

	private DeviceEvent eventFromCursor(Context context, Cursor cursor) {
		DeviceEvent e = new DeviceEvent();
		e.humanName = cursor.getString(cursor.getColumnIndex("human_name"));
		e.techName = cursor.getString(cursor.getColumnIndex("tech_name"));
		// As with triggers, the event row's id is the owner id of its args.
		int id = cursor.getInt(cursor.getColumnIndex("id"));
		e.args = loadArgs(context, id);
		return e;
	}

	private ArrayList<DeviceAction> loadActions(Context context, Device d) {
		ArrayList<DeviceAction> ret = new ArrayList<DeviceAction>();
		String where = "device_id = '" + d.getId() + "'";
		Cursor cursor = DatabaseHelper.getInstance(context).query2("deice_actions", null, where, null, null, null, null, null);
		while (cursor.moveToNext()) {
			ret.add(actionFromCursor(context, cursor));
		}
		cursor.close();

		return ret;
	}

	private DeviceAction actionFromCursor(Context context, Cursor cursor) {
		DeviceAction a = new DeviceAction();
		a.action = cursor.getString(cursor.getColumnIndex("action"));
		a.humanName = cursor.getString(cursor.getColumnIndex("human"));
		// The action row's id is the owner id of its args.
		int id = cursor.getInt(cursor.getColumnIndex("id"));
		a.args = loadArgs(context, id);
		return a;
	}

	private ArrayList<DeviceArg> loadArgs(Context context, int argOwnerId) {
		ArrayList<DeviceArg> ret = new ArrayList<DeviceArg>();
		String where = "arg_owner_id = '" + argOwnerId + "'";
		Cursor cursor = DatabaseHelper.getInstance(context).query2("args", null, where, null, null, null, null, null);
		while (cursor.moveToNext()) {
			ret.add(argFromCursor(context, cursor));
		}
		cursor.close();

		return ret;
	}

	private DeviceArg argFromCursor(Context context, Cursor cursor) {
		DeviceArg a = new DeviceArg();
		a.name = cursor.getString(cursor.getColumnIndex("arg"));
		a.type = cursor.getString(cursor.getColumnIndex("type"));

		// The arg row's own "id" is the arg_id its constraints were stored under.
		int index = cursor.getColumnIndex("id");
		// getColumnIndex returns -1 when the cursor has no id column; then the arg gets an empty
		// constraint list and no query is run.
		if (index != -1) {
			int id = cursor.getInt(index);
			a.constraints = loadConstraints(context, a, id);
		} else {
			a.constraints = new ArrayList<ArgConstraint>();
		}
		return a;
	}

	private ArrayList<ArgConstraint> loadConstraints(Context context, DeviceArg a, int parentId) {
		ArrayList<ArgConstraint> ret = new ArrayList<ArgConstraint>();
		String where = "arg_id = '" + parentId + "'";
		Cursor cursor = DatabaseHelper.getInstance(context).query2("constraints", null, where, null, null, null, null, null);
		while (cursor.moveToNext()) {
			ArgConstraint ac = constraintFromCursor(cursor);
			ret.add(ac);
		}
		cursor.close();

		return ret;
	}

	private ArgConstraint constraintFromCursor(Cursor cursor) {
		ArgConstraint ret = new ArgConstraint();
		ret.operator = cursor.getString(cursor.getColumnIndex("operator"));
		ret.firstValue = cursor.getString(cursor.getColumnIndex("first_value"));
		ret.secondValue = cursor.getString(cursor.getColumnIndex("second_value"));
		return ret;
	}

	/**
	 * Builds a full Device, with all children, for every devices row, and reads the cursor to the
	 * end before closing it.
	 */
	public ArrayList<Device> getAll(Context context) {
		Cursor cursor = DatabaseHelper.getInstance(context).query2(getTableName(), null, null, null, null, null, null, null);
		ArrayList<Device> ret = new ArrayList<Device>();
		while (cursor.moveToNext()) {
			ret.add(deviceFromCursor(context, cursor));
		}

		if(cursor != null)
			cursor.close();

		return ret;
	}

	public Device getByName(Context context, String name) {
		// Doubling each single quote escapes it inside the SQL literal built below: the name a'b
		// is written as 'a''b'.
		if (!TextUtils.isEmpty(name) && name.contains("'")) {
			name = name.replace("'", "''");
		}
		// COLLATE NOCASE makes the match ignore ASCII letter case. When several rows match, only
		// the first is turned into a Device.
		String where = "name = '" + name + "' COLLATE NOCASE";
		Cursor cursor = DatabaseHelper.getInstance(context).query2(getTableName(), null, where, null, null, null, null, null);
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				return deviceFromCursor(context, cursor);
			}
		} finally {
			cursor.close();
		}

		return null;
	}

	/**
	 * An empty or unknown name gives an empty list; otherwise the device's capabilities, already
	 * resolved by deviceFromCursor, are returned.
	 */
	public ArrayList<Capability> getCapabilities(Context context, String deviceName) {
		ArrayList<Capability> ret = new ArrayList<Capability>();
		if (TextUtils.isEmpty(deviceName)) {
			return ret;
		}

		Device device = getByName(context, deviceName);
		if (device != null) {
			return device.getCapabilities();
		}

		return ret;
	}

	@Override
	protected String getTableName() {
		return "devices";
	}

	@Override
	public void clearAll(Context context) {
		// After BaseTableHandler's clearAll, the five child tables are emptied in one transaction
		// by deleteTables2.
		super.clearAll(context);
		List<String> tablesName = new ArrayList<String>(5);
		tablesName.add("deice_actions");
		tablesName.add("device_triggers");
		tablesName.add("device_events");
		tablesName.add("args");
		tablesName.add("constraints");
		DatabaseHelper.getInstance(context).deleteTables2(tablesName);
	}
}
