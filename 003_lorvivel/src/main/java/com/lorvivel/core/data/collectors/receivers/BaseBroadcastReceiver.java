package com.lorvivel.core.data.collectors.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorvivel.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filters intents by action and copies their non-empty extras into params; subclasses list the
 * actions and may override per-extra handling.
 */
public abstract class BaseBroadcastReceiver extends BroadcastReceiver {

    private long timestamp;
    String action;
    /**
     * Created lazily by putParam and never reset here, so on a reused instance keys from an
     * earlier broadcast stay until overwritten.
     */
    protected JSONObject params;

    protected abstract String[] getActions();

    protected final void putParam(String key, Object value) throws JSONException {
        if (params == null) {
            params = new JSONObject();
        }

        params.put(key, value);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String[] actions = getActions();
        boolean isInterested = false;
        for (String action : actions) {
            // Case-insensitive; an intent with a null action never matches, since equalsIgnoreCase
            // returns false for null.
            if (action.equalsIgnoreCase(intent.getAction())) {
                isInterested = true;
                break;
            }
        }

        if (!isInterested) {
            return;
        }

        handleBroadcast(context, intent);
    }

    protected void handleBroadcast(Context context, Intent intent) {
        // Seconds since the epoch, not milliseconds.
        timestamp = System.currentTimeMillis() / 1000;

        action = intent.getAction();

        Bundle extras = intent.getExtras();

        if (extras != null && extras.size() > 0) {
            for (String key : extras.keySet()) {
                Object o = extras.get(key);

                try {
                    // A JSONException for one extra is logged and the loop goes on with the next
                    // key.
                    handleExtra(context, key, o);
                } catch (JSONException e) {
                    Logger.log(context, Logger.Level.ERROR, Logger.Category.RECEIVER,
                            Logger.Type.EXCEPTION, "BaseBroadcastReceiver", "handleBroadcast()", e.getMessage());
                }
            }
        }
    }

    protected void handleExtra(Context context, String key, Object o) throws JSONException {
        // Null values and values whose toString is empty are not stored.
        if (o != null && !"".equals(o.toString())) {
            putParam(key, o);
        }
    }
}
