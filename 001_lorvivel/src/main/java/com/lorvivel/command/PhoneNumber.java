/*
 * Holds one phone entry and writes it to a JSON object with keys type, phone, normalized_phone and
 * primary; null string fields are left out because put drops null values.
 */
package com.lorvivel.command;

import org.json.JSONException;
import org.json.JSONObject;

public final class PhoneNumber {

    public String type;
    public boolean primary;
    public String phone;
    public String normalizedPhone;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", this.type);
            json.put("phone", this.phone);
            json.put("normalized_phone", this.normalizedPhone);
            json.put("primary", this.primary);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
