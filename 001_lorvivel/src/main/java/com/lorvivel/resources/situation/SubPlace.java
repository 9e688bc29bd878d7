package com.lorvivel.resources.situation;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@link SubPlace} holds information about a place and what is nearby.
 */
public class SubPlace {

    /**
     * The name of the place.
     */
    private String semanticName;

    /**
     * The type of the place.
     */
    private String semanticType;

    /**
     * What is nearby the place.
     */
    private String nearby;

    private static String getSemanticNameString() {
        return "semanticName";
    }

    private static String getSemanticTypeString() {
        return "semanticType";
    }

    private static String getNearbyString() {
        return "nearby";
    }

    /**
     * optString turns missing keys into empty strings, so no field is null after a non-null
     * argument. A null argument leaves all three fields null.
     */
    public static SubPlace fromJson(JSONObject jsonObject) {
        SubPlace place = new SubPlace();
        if (null != jsonObject) {
            try {
                JSONObject j = new JSONObject(jsonObject.toString());
                place.semanticName = j.optString(getSemanticNameString());
                place.semanticType = j.optString(getSemanticTypeString());
                place.nearby = j.optString(getNearbyString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return place;
    }

    /**
     * org.json drops a key whose value is null, so fields left null by fromJson(null) are omitted
     * rather than written.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(getSemanticNameString(), semanticName);
            jsonObject.put(getSemanticTypeString(), semanticType);
            jsonObject.put(getNearbyString(), nearby);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * @return the name of the place.
     */
    public String getSemanticName() {
        return semanticName;
    }

    /**
     * @return the type of the place.
     */
    public String getSemanticType() {
        return semanticType;
    }

    /**
     * @return what is nearby the place.
     */
    public String getNearby() {
        return nearby;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getSemanticType());
        // The nearby part is added only when it is non-empty, so an empty value from fromJson
        // prints just the type.
        if (!TextUtils.isEmpty(nearby)){
            sb.append("     " + getNearbyString())
                    .append(": "+ getNearby());
        }

        return sb.toString();
    }
}
