/*
 * Wraps a single code as a JSON request body of the form {"code": ...}. The key is left out when
 * the code is null or empty, so the result may be an empty object.
 */
package com.lorvivel.core;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CodePayload extends RequestPayload {

    private String code;

    public CodePayload(String code) {
        this.code = code;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {

            if(!TextUtils.isEmpty(code))
                json.put("code", code);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

}
