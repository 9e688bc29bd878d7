/*
 * Holds the place part of a sub-situation as three strings: a semantic name, a semantic type and a
 * nearby text. fromJson and toJson use the same private key helpers, so the JSON names stay in
 * step in both directions. toString shows only the type and any nearby text.
 */
package com.lorvivel.resources.situation;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model representing the Situation sub-place model.
 * @see {@link com.lorvivel.resources.situation.SubSituationData}
 */
public class SubPlace{

    private String semanticName;
    private String semanticType;
    private String nearby;

    /**
     * A null argument returns an instance whose fields are all null; otherwise optString fills any
     * missing key with an empty string.
     */
    public static SubPlace fromJson(JSONObject placeObject){
        SubPlace subPlace = new SubPlace();
        if(placeObject!=null) {
            try {
                JSONObject pObject = new JSONObject(placeObject.toString());
                subPlace.semanticName = pObject.optString(getSemanticNameString());
                subPlace.semanticType = pObject.optString(getSemanticTypeString());
                subPlace.nearby = pObject.optString(getNearbyString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return subPlace;
    }

    public  JSONObject toJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            // A field left null, as after fromJson(null), drops its key, since org.json removes a
            // key put with a null value.
            jsonObject.put(getSemanticNameString(),semanticName);
            jsonObject.put(getSemanticTypeString(),semanticType);
            jsonObject.put(getNearbyString(),nearby);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    /**
     * @return A {@link #semanticName} object of the semantic name of the location.
     */
    public String getSemanticName() {
        return semanticName;
    }

    /**
     * @return A {@link #semanticType} object of the semantic type of the location.
     */
    public String getSemanticType() {
        return semanticType;
    }

    /**
     * @return A {@link #nearby} object of the nearby location.
     */
    public String getNearby() {
        return nearby;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getSemanticType());
        // TextUtils.isEmpty treats null and "" alike, so nearby appears only when it has text.
        // Example: type "home" with nearby "park" gives "home     nearby: park".
        if(!TextUtils.isEmpty(nearby)) builder.append("     "+getNearbyString()).append(": "+getNearby());

        return builder.toString();
    }

    private static String getSemanticNameString(){
        return "semanticName";
    }

    private static String getSemanticTypeString(){
        return "semanticType";
    }

    private static String getNearbyString(){
        return "nearby";
    }
}
