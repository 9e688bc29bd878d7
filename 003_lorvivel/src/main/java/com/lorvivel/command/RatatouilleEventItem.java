package com.lorvivel.command;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class RatatouilleEventItem extends com.lorvivel.core.TimelineEvent {

    public String eventDefinitionId;

    public RatatouilleEventItem() {
        // The type string is spelled "ratatouill_event" as written; matching depends on that exact
        // value.
        type = "ratatouill_event";
    }

    public RatatouilleEventItem(Context appContext, JSONObject jsonObj, boolean isAggregatedCommand) {
        super(appContext, jsonObj, isAggregatedCommand);
        // A missing key gives "" rather than null.
        eventDefinitionId = jsonObj.optString("eventDefinitionId");
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = super.toJson();
        try {
            result.put("eventDefinitionId", eventDefinitionId);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return result;
    }


}
