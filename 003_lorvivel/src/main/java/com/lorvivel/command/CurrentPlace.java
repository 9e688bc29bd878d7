package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.android.object.Node2;
import com.lorvivel.android.object.PlaceDraft;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the user is now: a stored place node, or a draft holding only coordinates, with the times
 * the place was last checked and last changed. Saved as JSON by CurrentPlaceTracker.
 */
public class CurrentPlace {

    public Node2 currentNode;
    public PlaceDraft draft;
    public double lat;
    public double lng;
    public long lastCheckedTime;
    public long placeChangedTime;
    public boolean isNew;

    public void setNode(Node2 node) {
        currentNode = node;
        draft = null;
        if (node.location != null) {
            lat = node.location.getLatitude();
            lng = node.location.getLongitude();
        }
    }

    public void setDraft(PlaceDraft placeDraft) {
        draft = placeDraft;
        currentNode = null;
        lat = placeDraft.lat;
        lng = placeDraft.lng;
    }

    public Object copy(Context context) {
        return PlaceSerializer.deserialize(context, toJson());
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("lat", lat);
            json.put("lng", lng);
            json.put("last_checked_time", lastCheckedTime);
            json.put("place_changed_time", placeChangedTime);
            json.put("is_new", isNew);
            if (currentNode != null) {
                json.put("node", currentNode.toJson());
            }
            if (draft != null) {
                JSONObject draftJson = new JSONObject();
                draftJson.put("id", draft.id);
                draftJson.put("name", draft.name);
                draftJson.put("address", draft.address);
                draftJson.put("type", draft.type);
                draftJson.put("lat", draft.lat);
                draftJson.put("lng", draft.lng);
                json.put("draft", draftJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
