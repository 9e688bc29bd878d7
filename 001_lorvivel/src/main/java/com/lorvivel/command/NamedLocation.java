/*
 * Represents a ranked, named location that round-trips through JSON with the same seven keys. It
 * is identified only by lorvivelId and can be picked from a list by highest priority.
 */
package com.lorvivel.command;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class NamedLocation extends BaseModel {
    public String value;
    public String displayName;
    public int priority;
    public String lorvivelId;
    public String type;
    public String imageUrl;
    public String imageThumbUrl;

    @Override
    public final String toString() {
        try {
            // Falls back to the superclass text if building the JSON throws.
            return this.toJson().toString();
        } catch (Exception e) {
            return super.toString();
        }
    }

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("value", this.value);
            json.put("displayName", this.displayName);
            json.put("priority", this.priority);
            json.put("lorvivelId", this.lorvivelId);
            json.put("type", this.type);
            json.put("imageUrl", this.imageUrl);
            json.put("imageThumbUrl", this.imageThumbUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public static NamedLocation fromJson(String jsonString) {
        NamedLocation namedLocation = new NamedLocation();
        try {
            JSONObject obj = new JSONObject(jsonString);
            // Both name fields go through getStringOrEmpty, so a missing key or a JSON null gives
            // empty text instead of null.
            namedLocation.value = getStringOrEmpty(obj, "value");
            namedLocation.displayName = getStringOrEmpty(obj, "displayName");
            // A missing priority reads as 0, a missing type as location and the remaining strings
            // as empty text. Invalid JSON leaves every field at its Java default.
            namedLocation.priority = obj.optInt("priority");
            namedLocation.lorvivelId = obj.optString("lorvivelId");
            namedLocation.type = obj.optString("type", "location");
            namedLocation.imageUrl = obj.optString("imageUrl");
            namedLocation.imageThumbUrl = obj.optString("imageThumbUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return namedLocation;
    }

    private static String getStringOrEmpty(JSONObject obj, String key) {
        // has alone is not enough, because a key explicitly set to JSON null must also map to
        // empty text.
        if (!obj.has(key) || obj.isNull(key)) {
            return "";
        } else {
            return obj.optString(key, "");
        }
    }

    /**
     * Built only from lorvivelId to stay consistent with equals; a null id hashes to 31.
     */
    @Override
    public final int hashCode() {
        return 31 + (this.lorvivelId == null ? 0 : this.lorvivelId.hashCode());
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj != null && obj instanceof NamedLocation) {
            // Identity is lorvivelId alone; two locations that both have a null id are equal.
            return TextUtils.equals(lorvivelId, ((NamedLocation) obj).lorvivelId);
        } else {
            return super.equals(obj);
        }
    }

    public static NamedLocation highestPriority(List<NamedLocation> locationList) {
        if (locationList != null && !locationList.isEmpty()) {
            // Sorts a copy so the caller's list keeps its order.
            List<NamedLocation> sortedList = new ArrayList<>();
            sortedList.addAll(locationList);
            Collections.sort(sortedList, new Comparator<NamedLocation>() {
                @Override
                public final int compare(NamedLocation left, NamedLocation right) {
                    // Sorts in descending priority. The sort is stable, so for priorities 2, 5, 5
                    // the first of the two 5 entries is returned.
                    return right.priority - left.priority;
                }
            });
            return sortedList.get(0);
        } else {
            // A null or empty list gives null, so callers must check the result.
            return null;
        }
    }
}
