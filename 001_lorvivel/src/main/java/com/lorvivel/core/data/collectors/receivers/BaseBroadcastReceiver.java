package com.lorvivel.core.data.collectors.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.DatabaseHelper;
import com.lorvivel.command.MiscEventTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses list the actions they accept. Each matching broadcast becomes one row in
 * "misc_events".
 */
public abstract class BaseBroadcastReceiver extends BroadcastReceiver {
    private JSONObject payload;
    long timestamp;
    String action;

    protected abstract String[] getActions();

    /**
     * Action matching ignores case. A null intent, a null action or an unlisted action is ignored.
     */
    public void onReceive(Context context, Intent intent) {
        boolean listenForThisAction = false;
        if (intent != null) {
            for (String action : getActions()) {
                if (action.equalsIgnoreCase(intent.getAction())) {
                    listenForThisAction = true;
                    break;
                }
            }
        }
        if (listenForThisAction) {
            handleBroadcast(context, intent);
        }
    }

    protected void handleBroadcast(Context context, Intent intent) {
        this.timestamp = System.currentTimeMillis() / 1000;
        this.action = intent.getAction();
        Bundle extras = intent.getExtras();
        // Event type is the last segment of the action name
        String substring = this.action.substring(this.action.lastIndexOf(46) + 1);
        if (extras != null && extras.size() > 0) {
            // Each extra goes through addExtra, so subclasses can reshape values. A JSONException
            // on one key is logged and the remaining keys still run.
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                try {
                    addExtra(context, key, value);
                } catch (JSONException e) {
                    Logger.log(context, Logger.Level.ERROR, Logger.Category.RECEIVER, Logger.Type.EXCEPTION, "BaseBroadcastReceiver", "handleBroadcast()", e.getMessage());
                }
            }
        }
        MiscEventTable.getInstance();
        JSONObject jSONObject = this.payload;
        Context applicationContext = context.getApplicationContext();
        long j = this.timestamp;
        String str = "misc_events";
        DatabaseHelper database = DatabaseHelper.getInstance(applicationContext);
        ContentValues contentValues;
        // timestamp was just set from the clock, so the else branch is the normal path.
        if (j <= 0) {
            contentValues = MiscEventTable.buildContentValues(substring, jSONObject);
        } else {
            contentValues = new ContentValues();
            contentValues.put("timestamp", Long.valueOf(j));
            contentValues.put("event_type", substring);
            contentValues.put("event_collection", MiscEventTable.getCollectionFor(substring));
            // With no kept extras, the row has no event_value column.
            if (jSONObject != null) {
                contentValues.put("event_value", jSONObject.toString());
            }
        }
        database.insert(str, contentValues);
    }

    /**
     * The payload is created on the first put. A repeated key replaces the earlier value, and
     * org.json removes the key when the value is null.
     */
    protected final void putPayload(String key, Object value) throws JSONException {
        if (this.payload == null) {
            this.payload = new JSONObject();
        }
        this.payload.put(key, value);
    }

    /**
     * Null values and values whose string form is empty are skipped.
     */
    protected void addExtra(Context context, String key, Object value) throws JSONException {
        if (value != null && !"".equals(value.toString())) {
            putPayload(key, value);
        }
    }
}
