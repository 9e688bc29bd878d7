/*
 * Records miscellaneous device events in the "misc_events" table, tagging each row with a
 * collection name looked up from a fixed event-to-collection list. The singleton getInstance fills
 * the shared static lookup map and the list of distinct collection names once, under LOCK. Inserts
 * go through buildValues and resolveCollection. Reads and deletes work per collection:
 * getCollections asks the base class for a time window per collection, and deleteEvents removes
 * rows for one collection within a time range.
 */
package com.lorvivel.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.TimeWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Table of miscellaneous events, each stored with the collection it belongs to.
 */
public class MiscEventTable extends BaseSyncHandler {
    /**
     * Volatile so that a thread reading it outside the lock sees a fully built instance.
     */
    private static volatile MiscEventTable instance = null;
    private static String DEFAULT_COLLECTION = "test_events";

    // pairs of event name and collection name
    private static String[] EVENT_COLLECTION_MAP = {
        "ACL_CONNECTED", "connected_bts",
        "ACL_DISCONNECTED", "connected_bts",
        "SCREEN_ON", "s_screen_states",
        "SCREEN_OFF", "s_screen_states",
        "ACTION_POWER_CONNECTED", "s_power_states",
        "ACTION_POWER_DISCONNECTED", "s_power_states",
        "gps_satellites", "s_gps_satellites",
        "gps_altitude", "s_gps_altitudes",
        "pressure", "s_pressures",
        "ambient_temperature", "s_temperatures",
        "battery_temperature", "s_temperatures",
        "intel_activity_recognition", "intel_activity_recognition",
        "headset", DEFAULT_COLLECTION,
        "PHONE_STATE", DEFAULT_COLLECTION,
        "NEW_OUTGOING_CALL", DEFAULT_COLLECTION,
        "intel_audio_classification", DEFAULT_COLLECTION,
    };

    /**
     * Filled only inside getInstance, so it is empty until the first getInstance call.
     */
    private final static HashMap<String, String> collectionsByEvent = new HashMap<String, String>();
    /**
     * Holds each collection once; its order follows HashMap value iteration, not the order of
     * EVENT_COLLECTION_MAP.
     */
    private static ArrayList<String> collectionNames = new ArrayList<String>();
    private final static Object LOCK = new Object();

    public static MiscEventTable getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                // Second check under the lock: a thread that waited on LOCK while another built
                // the instance returns it, so the map is not filled twice.
                if (instance != null) {
                    return instance;
                }
                instance = new MiscEventTable();
                // Stopping at length-1 means a trailing key without a value is ignored rather than
                // read past the end.
                for (int i = 0; i< EVENT_COLLECTION_MAP.length-1; i+=2) {
                    collectionsByEvent.put(EVENT_COLLECTION_MAP[i], EVENT_COLLECTION_MAP[i+1]);
                }
                for (String col : collectionsByEvent.values()) {
                    if (!collectionNames.contains(col)) {
                        collectionNames.add(col);
                    }
                }
            }
        }
        return instance;
    }

    @Override
    public String getTableName() {
        return "misc_events";
    }

    @Override
    public JSONObject toJsonRecord(Cursor cursor, Consts.SyncSource source) {
        JSONObject json = new JSONObject();
        try {
            json.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
            json.put("event_type", cursor.getString(cursor.getColumnIndex("event_type")));
            int jsonIdx = cursor.getColumnIndex("event_value");
            // event_value is parsed as a JSON object. If parsing fails, the exception is logged
            // and the record is returned with only timestamp and event_type.
            if (!cursor.isNull(jsonIdx)) {
                json.put("event_value", new JSONObject(cursor.getString(jsonIdx)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String getTimestampColumn() {
        return "timestamp";
    }

    @Override
    protected String buildSelection(String collection) {
        return "event_collection = '"+collection+"'";
    }

    public void insertEvent(String eventName, JSONObject value, final Context context) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        manager.getDatabase().insert(getTableName(), null, buildValues(eventName, value));
    }

    private ContentValues buildValues(String eventName, JSONObject value) {
        ContentValues values = new ContentValues();
        // Stored in whole seconds: 1234567 ms becomes 1234.
        values.put("timestamp", (System.currentTimeMillis() / 1000L));
        values.put("event_type", eventName);
        values.put("event_collection", resolveCollection(eventName));
        // A null value leaves event_value unset, and toJsonRecord then omits the key.
        if (value != null) {
            values.put("event_value", value.toString());
        }
        return values;
    }

    /**
     * Scans the entries for an exact, case-sensitive name match; unknown names fall back to
     * DEFAULT_COLLECTION.
     */
    private String resolveCollection(String eventName) {
        synchronized (collectionsByEvent) {
            for (Map.Entry<String,String> pair : collectionsByEvent.entrySet()) {
                if (eventName.equals(pair.getKey())) {
                    return pair.getValue();
                }
            }
        }
        return DEFAULT_COLLECTION;
    }

    public Map<String, TimeWindow> getCollections(final Context context) {
        Map<String, TimeWindow> values = new Hashtable<String, TimeWindow>();
        TimeWindow tw;
        for (int i = 0; i < collectionNames.size(); i++) {
            tw = syncWithFilter(context, collectionNames.get(i), null);
            // Collections with no window are left out, and Hashtable does not accept null values.
            if (tw != null) {
                values.put(collectionNames.get(i), tw);
            }
        }
        return values;
    }

    public void deleteEvents(Context context, String collection, long startTime, long endTime) {
        // Combines the base class time-range clause with the collection clause, so only rows of
        // that collection inside the range match.
        String where = buildTimeRangeWhere(startTime, endTime) + " AND " + buildSelection(collection);
        // traverseRows runs on the same clause once before and once after the delete.
        traverseRows(context,where);
        DatabaseManager manager = DatabaseManager.getInstance(context);
        manager.getDatabase().delete(getTableName(), where, null);
        traverseRows(context, where);
    }
}
