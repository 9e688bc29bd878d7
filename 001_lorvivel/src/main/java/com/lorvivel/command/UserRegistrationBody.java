/*
 * Writes a user registration request as two objects. A "user" object holds phone, timezone, the
 * phone node and an optional identifier and externalId. Next to it, an "authorization" object
 * holds "sdk" true, the client credentials and the permissions array. The private constructor
 * holds the shared fields and the public one adds externalId.
 */
package com.lorvivel.command;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserRegistrationBody extends JsonPayload {
    private String identifier;
    private String phone;
    private String timezone;
    private String clientId;
    private String clientSecret;
    private JSONArray permissions;
    private Node2 phoneNode;
    private String externalId;

    private UserRegistrationBody(final String identifier, final String phone, final String timezone, final String clientId, final String clientSecret, final JSONArray permissions, final Node2 phoneNode) {
        this.identifier = identifier;
        this.phone = phone;
        this.timezone = timezone;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.permissions = permissions;
        this.phoneNode = phoneNode;
    }

    public UserRegistrationBody(final String identifier, final String phone, final String timezone, final String clientId, final String clientSecret, final JSONArray jsonArray, final Node2 phoneNode, final String externalId) {
        this(identifier, phone, timezone, clientId, clientSecret, jsonArray, phoneNode);
        this.externalId = externalId;
    }

    /**
     * phoneNode must be non-null, because its toJson() is called directly and a
     * NullPointerException escapes. identifier and externalId are written only when non-empty,
     * while a null phone, timezone or permissions just drops that key. The inner objects join the
     * outer one last, so a JSONException from any earlier put returns {}.
     */
    @Override
    public final JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();
        final JSONObject jsonObject2 = new JSONObject();
        final JSONObject jsonObject3 = new JSONObject();
        try {
            jsonObject2.put("phone", (Object)this.phone);
            jsonObject2.put("timezone", (Object)this.timezone);
            if (!TextUtils.isEmpty((CharSequence)this.identifier)) {
                jsonObject2.put("identifier", (Object)this.identifier);
            }
            jsonObject2.put("phoneNode", (Object)this.phoneNode.toJson());
            if (!TextUtils.isEmpty((CharSequence)this.externalId)) {
                jsonObject2.put("externalId", (Object)this.externalId);
            }
            jsonObject3.put("sdk", true);
            jsonObject3.put("clientId", (Object)this.clientId);
            jsonObject3.put("clientSecret", (Object)this.clientSecret);
            jsonObject3.put("permissions", (Object)this.permissions);
            jsonObject.put("user", (Object)jsonObject2);
            jsonObject.put("authorization", (Object)jsonObject3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
