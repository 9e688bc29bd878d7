package com.lorvivel.command;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.database.BaseTableHandler;
import com.lorvivel.android.consts.Consts.SyncSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for the misc_events table. Each row's collection is chosen from its event type.
 */
public final class MiscEventTable extends BaseTableHandler {
    private static volatile MiscEventTable instance;
    private static String defaultCollection = "test_events";
    // Pairs of event type and the collection it is stored in.
    private static String[] eventTypeMap = new String[] { "ACL_CONNECTED", "connected_bts", "ACL_DISCONNECTED", "connected_bts", "ACTION_POWER_CONNECTED", "s_power_states", "ACTION_POWER_DISCONNECTED", "s_power_states", "gps_satellites", "s_gps_satellites", "gps_altitude", "s_gps_altitudes", "intel_activity_recognition", "intel_activity_recognition", "headset", MiscEventTable.defaultCollection, "PHONE_STATE", MiscEventTable.defaultCollection, "NEW_OUTGOING_CALL", MiscEventTable.defaultCollection, "intel_audio_classification", MiscEventTable.defaultCollection };
    /**
     * Filled from eventTypeMap on the first getInstance call. Before that, getCollectionFor
     * returns test_events for every type.
     */
    private static final HashMap<String, String> collectionByType;
    public static ArrayList<String> collections;
    private static final Object lock;
    
    static {
        collectionByType = new HashMap<String, String>();
        MiscEventTable.collections = new ArrayList<String>();
        lock = new Object();
    }
    
    public static MiscEventTable getInstance() {
        // The mapping and the collection list are built when the first instance is created.
        if (MiscEventTable.instance == null) {
            synchronized (MiscEventTable.lock) {
                if (MiscEventTable.instance != null) {
                    return MiscEventTable.instance;
                }
                MiscEventTable.instance = new MiscEventTable();
                // The length - 1 bound keeps a trailing unpaired entry from being read.
                for (int i = 0; i < MiscEventTable.eventTypeMap.length - 1; i += 2) {
                    MiscEventTable.collectionByType.put(MiscEventTable.eventTypeMap[i], MiscEventTable.eventTypeMap[i + 1]);
                }
                // collections holds each distinct collection once, in the map's iteration order.
                for (final String s : MiscEventTable.collectionByType.values()) {
                    if (!MiscEventTable.collections.contains(s)) {
                        MiscEventTable.collections.add(s);
                    }
                }
            }
        }
        return MiscEventTable.instance;
    }
    
    @Override
    protected final String getTableName() {
        return "misc_events";
    }

    @Override
    protected final Priority getPriority() {
        return Priority.LOW;
    }
    
    @Override
    public final JSONObject cursorToJson(final Cursor cursor, final SyncSource syncSource) {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
            jsonObject.put("event_type", cursor.getString(cursor.getColumnIndex("event_type")));
            final int columnIndex = cursor.getColumnIndex("event_value");
            // A null event_value column leaves the key out. Stored text must be a JSON object, or
            // the partly filled object is returned.
            if (!cursor.isNull(columnIndex)) {
                jsonObject.put("event_value", new JSONObject(cursor.getString(columnIndex)));
            }
            return jsonObject;
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            return jsonObject;
        }
    }
    
    @Override
    protected final String getWhereClause() {
        // Takes one argument, the collection name.
        return "event_collection = ?";
    }
    
    public static void logEvent(final String eventType, final JSONObject jsonObject, final Context context) {
        DatabaseHelper.getInstance(context).insert("misc_events", buildContentValues(eventType, jsonObject));
    }
    
    public static ContentValues buildContentValues(final String eventType, final JSONObject jsonObject) {
        final ContentValues contentValues = new ContentValues();
        // Timestamp in seconds.
        contentValues.put("timestamp", System.currentTimeMillis() / 1000L);
        contentValues.put("event_type", eventType);
        // Types not in the map go to test_events.
        contentValues.put("event_collection", getCollectionFor(eventType));
        if (jsonObject != null) {
            contentValues.put("event_value", jsonObject.toString());
        }
        return contentValues;
    }
    
    /**
     * eventType must not be null. The loop gives the same result as a direct map lookup.
     */
    public static String getCollectionFor(final String eventType) {
        synchronized (MiscEventTable.collectionByType) {
            for (final Map.Entry<String, String> next : MiscEventTable.collectionByType.entrySet()) {
                if (eventType.equals(next.getKey())) {
                    return next.getValue();
                }
            }
            return MiscEventTable.defaultCollection;
        }
    }

    /**
     * A Bluetooth broadcast as 003 BluetoothBroadcastReceiverWork hands it on: the event type (ACL_CONNECTED,
     * ACL_DISCONNECTED) and the device's fields in event_value, empty ones left out.
     */
    public final void storeEvent(final Context context, final String eventType, final String name, final String mac,
                                 final String uuids, final String device, final String type) {
        final JSONObject value = new JSONObject();
        final String[] fields = { "name", name, "mac", mac, "uuids", uuids, "device", device, "type", type };
        try {
            for (int i = 0; i < fields.length; i += 2) {
                if (fields[i + 1] != null && !fields[i + 1].isEmpty()) {
                    value.put(fields[i], fields[i + 1]);
                }
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        logEvent(eventType, value, context);
    }
}
