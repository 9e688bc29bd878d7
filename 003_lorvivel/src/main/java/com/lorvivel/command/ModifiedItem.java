package com.lorvivel.command;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifiedItem extends com.lorvivel.core.TimelineEvent {

    private com.lorvivel.core.TimelineEvent modifiedItem;

    public ModifiedItem(Context appContext, JSONObject jsonObj, boolean isAggregatedCommand) {
        super(appContext, jsonObj, isAggregatedCommand);
        // The nested item is built through the factory. A missing key leaves it null, and toJson
        // then omits it.
        JSONObject modifiedItemJSON = jsonObj.optJSONObject("modifiedItem");
        if (modifiedItemJSON != null) {
            modifiedItem = com.lorvivel.core.TimelineEventFactory.create(appContext, modifiedItemJSON);
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = super.toJson();
        if (modifiedItem != null) {
            try {
                // Nesting follows the nested item's own toJson, to whatever depth the JSON holds.
                result.put("modifiedItem", modifiedItem.toJson());
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return result;
    }

}
