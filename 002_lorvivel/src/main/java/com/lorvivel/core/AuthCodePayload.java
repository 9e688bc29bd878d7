/*
 * Builds the JSON body for submitting a code, adding "tokenType" set to "authorization_token"
 * unless the code-only flag was passed as true.
 */
package com.lorvivel.core;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthCodePayload extends RequestPayload {

    private String code;
    private boolean isCodeOnly = false;

    public AuthCodePayload(String code, boolean codeOnly) {
        this.code = code;
        this.isCodeOnly = codeOnly;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (!isCodeOnly) {
                json.put("tokenType", "authorization_token");
            }
            // A null or empty code leaves "code" out, so with codeOnly true the result can be an
            // empty object.
            if (!TextUtils.isEmpty(code))
                json.put("code", code);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

}
