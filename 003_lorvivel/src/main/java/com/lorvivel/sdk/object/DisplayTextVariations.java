/*
 * Pairs a first-person and a second-person text, read from and written to JSON under the same two
 * keys.
 */
package com.lorvivel.sdk.object;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object representing the display text variations
 */
public class DisplayTextVariations {

    public String firstPerson;
    public String secondPerson;

    public DisplayTextVariations(String firstPerson, String secondPerson) {
        this.firstPerson = firstPerson;
        this.secondPerson = secondPerson;
    }

    /**
     * Returns null for a null argument or on a JSONException; a missing key gives an empty string
     * for that variation.
     */
    public static DisplayTextVariations fromJson(JSONObject jsonObject){
        if(jsonObject==null) return null;
        try {
            return new DisplayTextVariations(jsonObject.has("firstPerson") ? jsonObject.getString("firstPerson") : "", jsonObject.has("secondPerson") ? jsonObject.getString("secondPerson") : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null field drops its key, since org.json removes keys put with a null value.
     */
    public JSONObject toJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("firstPerson",firstPerson);
            jsonObject.put("secondPerson",secondPerson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
