package com.lorvivel.android.utils;

import android.content.Context;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.command.ActivityData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists of recognized activities to and from JSON, the form they are kept in between intents.
 */
public class ActivityJsonUtils {

    /**
     * A new list holding the same records, so the given list can be cleared afterwards.
     */
    public static ArrayList<ActivityData> snapshot(ArrayList<ActivityData> activities) {
        return new ArrayList<>(activities);
    }

    /**
     * A "syncSource" key is added to each record only when a source is given.
     */
    public static JSONArray toJsonArray(ArrayList<ActivityData> activities, Consts.SyncSource source) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (ActivityData activity : activities) {
            JSONObject json = activity.toJson();
            if (source != null) {
                json.put("syncSource", source);
            }
            jsonArray.put(json);
        }
        return jsonArray;
    }

    /**
     * A null array gives an empty list. An entry that cannot be read is skipped, and the rest are
     * still read.
     */
    public static ArrayList<ActivityData> fromJsonArray(Context context, JSONArray jsonArray) {
        ArrayList<ActivityData> activities = new ArrayList<>();
        if (jsonArray == null) {
            return activities;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                activities.add(new ActivityData(context, jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return activities;
    }
}
