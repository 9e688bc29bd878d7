/*
 * Carries a phone number and, optionally, an identifying token as a JSON request body. Each key is
 * written only when its value is non-empty.
 */
package com.lorvivel.core;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PhonePayload extends RequestPayload {

    private String phone;
    private String identifyingToken;

    public PhonePayload(String phone){
        this.phone = phone;
    }

    /**
     * Takes the token first and the phone second.
     */
    public PhonePayload(String identifyingToken, String phone){
        this.identifyingToken = identifyingToken;
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public String getIdentifyingToken() {
        return identifyingToken;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {

            if(!TextUtils.isEmpty(phone))
                json.put("phone", phone);

            if(!TextUtils.isEmpty(identifyingToken))
                json.put("identifyingToken", identifyingToken);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static PhonePayload fromJson(JSONObject json) {
        if (json == null) return null;

        // The two-value constructor is used only when the key exists. So {"phone":"123"} gives a
        // payload whose token is null, and toJson then leaves the token out.
        if (json.has("identifyingToken"))
            return new PhonePayload(json.optString("identifyingToken"), json.optString("phone"));

        return new PhonePayload(json.optString("phone"));
    }
}
