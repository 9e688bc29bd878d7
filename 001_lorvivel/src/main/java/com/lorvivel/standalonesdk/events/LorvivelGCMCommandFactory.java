package com.lorvivel.standalonesdk.events;

import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory class which is responsible to detect and create a Lorvivel push notification.
 */
public class LorvivelGCMCommandFactory {
    private static LorvivelGCMCommandFactory sInstance;

    /**
     * Created on first call and reused afterwards.
     */
    public static LorvivelGCMCommandFactory getInstance() {
        if (sInstance == null) {
            sInstance = new LorvivelGCMCommandFactory();
        }
        return sInstance;
    }

    /**
     * Checks if a received push notification is a Lorvivel event.
     * @param intent {@link Intent} object as received by {@link android.content.BroadcastReceiver#onReceive(android.content.Context, Intent)}
     * @return true if a Lorvivel event.
     */
    public boolean isLorvivelEvent(Intent intent) {
        // Matches "lorvivel_event" ignoring case; a missing or empty extra means it is not a Lorvivel
        // event.
        String pushType = intent.getStringExtra("pushType");
        if (TextUtils.isEmpty(pushType)) return false;
        return "lorvivel_event".equalsIgnoreCase(pushType);
    }

    /**
     * Gets the Lorvivel event.
     * @param intent {@link Intent} object as received by {@link android.content.BroadcastReceiver#onReceive(android.content.Context, Intent)}
     * @return The Lorvivel event.
     */
    public LorvivelEvent getEvent(Intent intent) {
        // Returns null when the pushData extra is missing or empty.
        String pushData = intent.getStringExtra("pushData");
        if (TextUtils.isEmpty(pushData)) return null;
        JSONObject data = null;
        try {
            data = new JSONObject(pushData);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return new LorvivelEvent(data);
    }
}
