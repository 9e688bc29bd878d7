/*
 * A place reference with googleId, reference and name, copied to and from JSON under the same
 * three keys.
 */
package com.lorvivel.android.object;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlace {

    public String googleId;
    public String reference;
    public String name;

    public static GooglePlace fromJson(JSONObject json) {
        GooglePlace googlePlace = new GooglePlace();
        // Missing keys give null fields, and toJson then omits those keys because put drops null
        // values.
        googlePlace.googleId = json.optString("googleId", null);
        googlePlace.reference = json.optString("reference", null);
        googlePlace.name = json.optString("name", null);
        return googlePlace;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("googleId", googleId);
            json.put("reference", reference);
            json.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

}
