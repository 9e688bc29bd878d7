/*
 * Timeline event that may wrap a second event, the item the feedback changed. That item is parsed
 * through the factory and nested back into this event's JSON output.
 */
package com.lorvivel.command;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class FeedbackEvent extends TimelineEvent{
    private TimelineEvent modifiedItem;

	public FeedbackEvent(Context context, JSONObject timelineEventObject){
		super(context, timelineEventObject);
        JSONObject changedItemObject =
                             timelineEventObject.optJSONObject("modifiedItem");
        if (changedItemObject != null){
            // The factory returns null for unknown or dropped types, so modifiedItem can stay null
            // even when the key exists.
            modifiedItem = TimelineEventFactory.create(context, changedItemObject);
        }
	}

    @Override
    public final JSONObject toJson() {
        JSONObject  jsonObject = super.toJson();
        if (modifiedItem != null) {
            try {
                jsonObject.put("modifiedItem", modifiedItem.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }
}
