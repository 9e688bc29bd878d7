/*
 * A text and a numeric message id read with optString and optInt, so missing keys fall back to
 * their defaults, and written back under the same keys.
 */
package com.lorvivel.core;

import org.json.JSONException;
import org.json.JSONObject;

public class Insight {

    public String text;
    public int messageId;

    public Insight(JSONObject obj) {
        text = obj.optString("text");
        messageId = obj.optInt("messageId");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject obj =  new JSONObject();
        obj.put("text", text);
        obj.put("messageId", messageId);
        return obj;
    }
}
