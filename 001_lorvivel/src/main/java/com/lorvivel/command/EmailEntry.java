/*
 * Holds one email address and its type and writes them as a JSON object; a null field is left out
 * of the result.
 */
package com.lorvivel.command;

import org.json.JSONException;
import org.json.JSONObject;

public final class EmailEntry {
    String address;
    String type;

    public EmailEntry() {
        super();
    }

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("address", address);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
