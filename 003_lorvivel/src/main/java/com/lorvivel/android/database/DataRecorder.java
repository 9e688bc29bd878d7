/*
 * Records miscellaneous events as rows in the "misc_events" table and reads them back grouped by
 * collection for syncing. Each row is tagged with a collection name taken from a fixed
 * event-type-to-collection table. getInstance fills the static lookup map and the list of distinct
 * collection names. Until that has run, getCollectionFor sends every event to the default
 * collection, and getEventsByCollection returns an empty map. rowToJson turns stored rows back
 * into JSON, and deleteInRange removes one collection's rows inside a time window.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.SyncBatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataRecorder extends BaseTableHandler {

    private static volatile DataRecorder instance = null;
    /**
     * Used for event types missing from the table and as the target of several mapped types, so it
     * also appears in collectionNames.
     */
    private static String defaultCollection = "test_events";

    // key = event type, value = collection name
    private static String[] eventCollectionPairs = new String[]{
            "ACL_CONNECTED","connected_bts",
            "ACL_DISCONNECTED","connected_bts",
            "gps_satellites", "s_gps_satellites",
            "gps_altitude", "s_gps_altitudes",
            "intel_activity_recognition", "intel_activity_recognition",
            "headset", defaultCollection,
            "PHONE_STATE", defaultCollection,
            "NEW_OUTGOING_CALL", defaultCollection,
            "intel_audio_classification", defaultCollection
    };

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }

    /**
     * Filled once inside getInstance from eventCollectionPairs; getCollectionFor reads it while
     * holding its monitor.
     */
    private final static HashMap<String, String> eventCollections = new HashMap<String, String>();
    /**
     * Distinct collection names in the iteration order of eventCollections, so the order is
     * unspecified; "connected_bts" appears once although two event types map to it.
     */
    private static ArrayList<String> collectionNames = new ArrayList<String>();
    private static final Object lock = new Object();

    public static DataRecorder getInstance() {
        if (instance == null) {
            synchronized (lock) {
                // A second thread that waited on the lock finds the instance already built and
                // returns it without filling the maps again.
                if (instance != null) {
                    return instance;
                }
                instance = new DataRecorder();
                // Steps two entries at a time, reading key then value; the bound length - 1 leaves
                // a trailing unpaired entry unread, and the 18 entries give 9 pairs.
                for (int i = 0; i < eventCollectionPairs.length - 1; i += 2) {
                    eventCollections.put(eventCollectionPairs[i],eventCollectionPairs[i + 1]);
                }

                // contains() drops repeats, so several event types that share a collection add one
                // name.
                for( String curCollection : eventCollections.values() ){
                    if(!collectionNames.contains(curCollection))
                        collectionNames.add(curCollection);
                }
            }
        }

        return instance;
    }

    @Override
    protected String getTableName() {
        return "misc_events";
    }

    @Override
    public JSONObject rowToJson(Cursor cursor, Consts.SyncSource source) {
        JSONObject json = new JSONObject();
        try {
            long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            json.put("timestamp", timestamp);
            String eventType = cursor.getString(cursor.getColumnIndex("event_type"));
            json.put("event_type", eventType);

            int eventValueColumnIndex = cursor.getColumnIndex("event_value");
            // Rows written with a null eventValue have no event_value, so the key is omitted from
            // the JSON instead of parsing null.
            if( !cursor.isNull( eventValueColumnIndex ) ){
                String eventValueRaw = cursor.getString(eventValueColumnIndex);
                json.put("event_value", new JSONObject(eventValueRaw));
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
    protected String buildSelection(String selector) {
        // Matches rows by event_collection, with the selector placed inside single quotes in the
        // SQL text.
        return "event_collection = '" + selector + "'";
    }

    /**
     * Stamps the row with the current time in seconds, through toValues.
     */
    public void insertEvent( String eventType, JSONObject eventValue, Context context){

        ContentValues values = toValues(eventType, eventValue);
        DatabaseHelper.getInstance(context).insert2(getTableName(), values);
    }

    public void insertEventAt( String eventType, JSONObject eventValue, Context context, long timestamp ){

        ContentValues values = toValuesAt(eventType, eventValue, timestamp);
        DatabaseHelper.getInstance(context).insert2(getTableName(), values);
    }

    private ContentValues toValues(String eventType, JSONObject eventValue) {
        ContentValues values = new ContentValues();

        // Seconds, not milliseconds. toValuesAt stores its timestamp unchanged, so rows from both
        // paths line up only if callers pass seconds.
        values.put("timestamp", System.currentTimeMillis()/1000);
        values.put("event_type", eventType);
        values.put("event_collection", getCollectionFor(eventType));

        if( eventValue != null )
            values.put("event_value", eventValue.toString());

        return values;
    }

    private ContentValues toValuesAt(String eventType, JSONObject eventValue, long timestamp) {
        // A zero or negative timestamp is treated as "not given", and the current time is used.
        if( timestamp <= 0)
            return toValues(eventType, eventValue);

        ContentValues values = new ContentValues();

        values.put("timestamp", timestamp);
        values.put("event_type", eventType);
        values.put("event_collection", getCollectionFor(eventType));

        if( eventValue != null )
            values.put("event_value", eventValue.toString());

        return values;
    }

    // unmapped event types go to the default collection
    private String getCollectionFor(String eventType) {
        // Scans every entry instead of calling get. A null eventType throws NullPointerException
        // on equals.
        synchronized (eventCollections){
            for (Map.Entry<String, String> nextEntry : eventCollections.entrySet()) {
                if (eventType.equals(nextEntry.getKey()))
                    return nextEntry.getValue();
            }
        }

        return defaultCollection;
    }

    /**
     * Builds one batch per known collection through the inherited collectBatchWhere.
     */
    public Map<String, SyncBatch> getEventsByCollection(Context context) {
        Map<String, SyncBatch> results = new Hashtable<String, SyncBatch>();

        SyncBatch batch;
        for (int i = 0;i<collectionNames.size();i++){
            batch = collectBatchWhere(context,collectionNames.get(i),null);
            // Collections that produce no batch are left out. The check also matters because
            // Hashtable rejects null values.
            if( batch != null )
                results.put(collectionNames.get(i),batch);
        }

        return results;
    }

    public void deleteInRange(Context context, String eventCollectionName, long earliest, long latest) {
        // Limits the delete to the time window and to the named collection together, so other
        // collections' rows in the same window stay.
        String selection = buildTimeRangeSelection(earliest, latest) + " AND " + buildSelection(eventCollectionName);
        scanRows(context,selection);
        DatabaseHelper.getInstance(context).delete(getTableName(), selection, null);
        scanRows(context, selection);
    }
}
