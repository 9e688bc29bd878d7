/*
 * A phone number with its type, a normalized form and a primary flag, read from and written to
 * JSON under type, phone, normalized_phone and primary.
 */
package com.lorvivel.android.object;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumber {

    public String phone;
    public String type;

    public String normalizedPhone;
    public boolean primary;

    public static PhoneNumber fromJson(final JSONObject json) {
        PhoneNumber m = new PhoneNumber();
        m.phone = json.optString("phone", null);
        m.type = json.optString("type", null);
        m.normalizedPhone = json.optString("normalized_phone", null);
        // primary defaults to false. Missing strings become null, and toJson then leaves them out.
        m.primary = json.optBoolean("primary", false);
        return m;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("type", type);
            jsonObject.put("phone", phone);
            jsonObject.put("normalized_phone", normalizedPhone);
            jsonObject.put("primary", primary);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

}
