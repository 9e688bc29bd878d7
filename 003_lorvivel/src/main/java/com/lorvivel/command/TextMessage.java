package com.lorvivel.command;

import org.json.JSONException;
import org.json.JSONObject;

public class TextMessage {

    public String text;
    public int messageId;

    /**
     * A missing text gives "" and a missing messageId gives 0.
     */
    public TextMessage(JSONObject readFrom) {
        text = readFrom.optString("text");
        messageId = readFrom.optInt("messageId");

    }

    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("text", text);
        result.put("messageId", messageId);
        return result;
    }
}
