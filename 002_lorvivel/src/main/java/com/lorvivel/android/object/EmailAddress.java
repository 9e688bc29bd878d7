/*
 * An email address with a type, read from and written to JSON under the keys address and type.
 */
package com.lorvivel.android.object;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailAddress {

    private String address;
    private String type;

    /**
     * Missing keys give null fields, which toJson then leaves out because put drops null values.
     */
    public static EmailAddress fromJson(final JSONObject json) {
        EmailAddress m = new EmailAddress();
        m.address = json.optString("address", null);
        m.type = json.optString("type", null);
        return m;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("type", type);
            jsonObject.put("address", address);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
