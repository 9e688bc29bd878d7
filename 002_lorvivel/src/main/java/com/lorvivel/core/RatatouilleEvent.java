/*
 * Event tied to an event definition id that is copied from JSON by optString and written back by
 * toJson; the no-argument constructor presets the "ratatouill_event" type that the factory maps
 * here.
 */
package com.lorvivel.core;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class RatatouilleEvent extends TimelineEvent {
    public String eventDefinitionId;

    public RatatouilleEvent() {
        this.type = "ratatouill_event";
    }

    public RatatouilleEvent(Context context, JSONObject obj, boolean loadIntervals) {
        super(context, obj, loadIntervals);

        eventDefinitionId = obj.optString("eventDefinitionId");
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = super.toJson();
        try {
            obj.put("eventDefinitionId", eventDefinitionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
