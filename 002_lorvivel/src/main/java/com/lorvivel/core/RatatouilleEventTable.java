/*
 * Stores fired events in "ratatouille_events". insertEvent takes a wrapped event, reads from both
 * its definition and its response, and writes one row that holds the timestamp, codes, display
 * name, confidence, node id and optional metadata JSON.
 */
package com.lorvivel.core;

import android.content.ContentValues;
import android.content.Context;

import com.lorvivel.android.object.WrappedActionEventResponse;
import com.lorvivel.sdk.object.EventDefinition;

import org.json.JSONObject;

/**
 * Table of fired events.
 */
public class RatatouilleEventTable extends BaseSyncHandler {
    private static RatatouilleEventTable instance;

    public static RatatouilleEventTable getInstance() {
        if (instance == null) {
            instance = new RatatouilleEventTable();
        }
        return instance;
    }

    @Override
    public String getTableName() {
        return "ratatouille_events";
    }

    public int insertEvent(Context context, WrappedActionEventResponse event) {
        ContentValues values = new ContentValues();
        EventDefinition definition = event.definition;
        Event eventResponse = event.response;
        // The response timestamp is multiplied by 1000 before storing: 12 becomes 12000.
        values.put("timestamp", eventResponse.getTimestamp() * 1000L);
        values.put("event_definition_lorvivel_id", definition.mLorvivelId);
        values.put("event_code", eventResponse.getName());
        values.put("column_display_name", definition.mDisplayName);
        values.put("confidence", eventResponse.getValue());
        JSONObject jsonObject = event.metadataToJson();
        // Stays null when there is no metadata, so column_json_bundle is written as NULL.
        String jsonBundle = null;
        if (jsonObject!=null){
            jsonBundle = jsonObject.toString();
        }
        values.put("column_json_bundle", jsonBundle);
        values.put("node_id", eventResponse.getLabel());
        // Returns the new row id cast to int; SQLiteDatabase.insert gives -1 when the insert
        // fails.
        return (int)DatabaseManager.getInstance(context).getDatabase().insert(getTableName(), null, values);
    }

}
