/*
 * Feedback event that may wrap another timeline event under "modifiedItem", built through
 * TimelineEventFactory when parsed and nested back under the same key by toJson.
 */
package com.lorvivel.core;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackEvent extends TimelineEvent {
    private TimelineEvent modifiedItem;

    public FeedbackEvent(Context context, JSONObject obj, boolean loadIntervals) {
        super(context, obj, loadIntervals);

        JSONObject mi = obj.optJSONObject("modifiedItem");
        if (mi != null) {
            // The factory returns null for a missing or unmapped type, which leaves modifiedItem
            // null so toJson omits the key.
            modifiedItem = TimelineEventFactory.create(context, mi);
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = super.toJson();
        if (modifiedItem != null) {
            try {
                obj.put("modifiedItem", modifiedItem.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }
}
