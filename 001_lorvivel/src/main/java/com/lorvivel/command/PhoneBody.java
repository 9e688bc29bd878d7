/*
 * Builds a phone request body in which "phone" and "identifyingToken" are each present only when
 * non-empty.
 */
package com.lorvivel.command;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class PhoneBody extends JsonPayload {
    public String phone;
    public String identifyingToken;

    public PhoneBody(final String phone) {
        this.phone = phone;
    }

    /**
     * Takes identifyingToken first and phone second. The one-argument constructor leaves the token
     * null, so it is omitted.
     */
    public PhoneBody(final String identifyingToken, final String phone) {
        this.identifyingToken = identifyingToken;
        this.phone = phone;
    }

    @Override
    public final JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();
        try {
            if (!TextUtils.isEmpty((CharSequence)this.phone)) {
                jsonObject.put("phone", (Object)this.phone);
            }
            if (!TextUtils.isEmpty((CharSequence)this.identifyingToken)) {
                jsonObject.put("identifyingToken", (Object)this.identifyingToken);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
