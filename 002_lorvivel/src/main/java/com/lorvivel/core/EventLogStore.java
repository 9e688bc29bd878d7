/*
 * Writes one log row for each collected event, with its timestamps and a server status, and later
 * updates that status for rows matched by timestamp.
 */
package com.lorvivel.core;

import android.content.ContentValues;
import android.content.Context;

import com.lorvivel.android.object.LorvivelEvent;

public class EventLogStore extends BaseSyncHandler {

    private static EventLogStore instance;

    public static EventLogStore getInstance() {
        if (instance == null) {
            instance = new EventLogStore();
        }

        return instance;
    }

    @Override
    public String getTableName() {
        return "events_collection_log";
    }

    public void logEvent(Context context, LorvivelEvent event) {
        ContentValues values = new ContentValues();
        // With a detection time set, eventTimestamp is stored unchanged; otherwise it is divided
        // by 1000, so 5000 becomes 5.
        values.put("timestamp", event.eventDetectionTimestamp > 0 ? event.eventTimestamp : (event.eventTimestamp / 1000));
        values.put("event_name", event.eventName);
        values.put("detection_timestamp", (event.eventDetectionTimestamp / 1000));
        values.put("received_timestamp", (event.eventReceivedTimestamp / 1000));
        // New rows start with status 0 until updateServerStatus changes it.
        values.put("server_status", 0);
        DatabaseManager.getInstance(context).getDatabase().insert(getTableName(), null, values);
    }

    public void updateServerStatus(Context context, long timestamp, int status) {
        // Every row whose stored timestamp equals this value gets the new status.
        String whereClause = "timestamp = " + timestamp;
        ContentValues values = new ContentValues();
        values.put("server_status", status);
        DatabaseManager.getInstance(context).getDatabase().update(getTableName(), values, whereClause, null);
    }

}
