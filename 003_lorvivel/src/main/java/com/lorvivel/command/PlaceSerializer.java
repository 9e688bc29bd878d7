package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.android.object.Node2;
import com.lorvivel.android.object.PlaceDraft;
import com.lorvivel.android.utils.Logger;

import org.json.JSONObject;

/**
 * Reads back a CurrentPlace written by CurrentPlace.toJson.
 */
public class PlaceSerializer {

    public static Object deserialize(Context context, JSONObject json) {
        try {
            CurrentPlace place = new CurrentPlace();
            place.lastCheckedTime = json.optLong("last_checked_time");
            place.placeChangedTime = json.optLong("place_changed_time");
            place.isNew = json.optBoolean("is_new");
            JSONObject nodeJson = json.optJSONObject("node");
            JSONObject draftJson = json.optJSONObject("draft");
            if (nodeJson != null) {
                Node2 node = new Node2();
                node.updateFromJson(nodeJson);
                place.setNode(node);
            } else if (draftJson != null) {
                PlaceDraft draft = new PlaceDraft();
                draft.id = draftJson.optString("id", null);
                draft.name = draftJson.optString("name", null);
                draft.address = draftJson.optString("address", null);
                draft.type = draftJson.optString("type", null);
                draft.lat = draftJson.optDouble("lat");
                draft.lng = draftJson.optDouble("lng");
                place.setDraft(draft);
            }
            place.lat = json.optDouble("lat");
            place.lng = json.optDouble("lng");
            return place;
        } catch (Exception e) {
            Logger.getInstance(context).log(Logger.Level.ERROR, Logger.Category.UTILS, "PlaceSerializer", "deserialize()", e);
            return null;
        }
    }
}
