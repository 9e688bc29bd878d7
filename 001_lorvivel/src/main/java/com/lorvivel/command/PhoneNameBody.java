/*
 * Builds a body with a phone number, its phone node and an optional name.
 */
package com.lorvivel.command;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class PhoneNameBody extends JsonPayload {
    public String phone;
    public String name;
    /**
     * Not set by the constructor. It must be assigned before toJson, which calls
     * phoneNode.toJson() without a null check.
     */
    public Node2 phoneNode;

    public PhoneNameBody(final String phone, final String name) {
        this.phone = phone;
        this.name = name;
    }

    @Override
    public final JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();
        try {
            // A null phone removes the key instead of failing.
            jsonObject.put("phone", (Object)this.phone);
            jsonObject.put("phoneNode", (Object)this.phoneNode.toJson());
            if (!TextUtils.isEmpty((CharSequence)this.name)) {
                jsonObject.put("name", (Object)this.name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
