/*
 * Extracts a readable message from a JSON error body, taking the first entry of its "errors" array
 * as "fieldName message", trimmed. For example, {"errors":[{"fieldName":"phone","message":"is
 * invalid"}]} gives "phone is invalid". Without a fieldName, optString gives "" and trim drops the
 * leading space.
 */
package com.lorvivel.core;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonErrorListener extends BaseErrorListener {

    public JsonErrorListener(ResultCallback2 callback, Object requestTag) {
        super(callback, requestTag);
    }

    @Override
    protected String parseErrorMessage(String ret){
        // A null return makes BaseErrorListener fall back to the generic code 2 text. This happens
        // for empty bodies, text that is not JSON, and a missing or empty errors array.
        if(TextUtils.isEmpty(ret)) return null;
        JSONObject jsonObject;
        JSONArray errorsArray;
        JSONObject errorObject;
        try {
            jsonObject = new JSONObject(ret);
            if(jsonObject == null) return null;

            errorsArray = jsonObject.optJSONArray("errors");
            if(errorsArray != null && errorsArray.length() > 0){
                errorObject = errorsArray.getJSONObject(0);
                return (errorObject.optString("fieldName") + " " + errorObject.optString("message")).trim();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
