/*
 * Writes a device registration request as nested JSON: a "user" object, a "deviceRegistration"
 * object with platform fixed to "android", an "authorization" object with "sdk" true, and
 * "synchronic" true at the top level. The private constructor holds the shared fields and the
 * public one adds externalId.
 */
package com.lorvivel.command;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceRegistrationBody extends JsonPayload {
    private String timezone;
    private String clientId;
    private String clientSecret;
    private String token;
    private String identifier;
    private String deviceId;
    private Node2 phoneNode;
    private String externalId;

    private DeviceRegistrationBody(final String timezone, final String clientId, final String clientSecret, final String token, final String identifier, final String deviceId, final Node2 phoneNode) {
        this.timezone = timezone;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.token = token;
        this.identifier = identifier;
        this.deviceId = deviceId;
        this.phoneNode = phoneNode;
    }

    public DeviceRegistrationBody(final String timezone, final String clientId, final String clientSecret, final String token, final String identifier, final String deviceId, final Node2 phoneNode, final String externalId) {
        this(timezone, clientId, clientSecret, token, identifier, deviceId, phoneNode);
        this.externalId = externalId;
    }

    /**
     * phoneNode must be set, because its toJson() is called without a null check and a
     * NullPointerException is not caught here. The three inner objects are put into the outer one
     * only at the end, so a JSONException from any earlier put returns an empty object. Null
     * values drop their keys, and externalId appears only when non-empty.
     */
    @Override
    public final JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();
        final JSONObject jsonObject2 = new JSONObject();
        final JSONObject jsonObject3 = new JSONObject();
        final JSONObject jsonObject4 = new JSONObject();
        try {
            jsonObject2.put("timezone", this.timezone);
            jsonObject2.put("identifier", this.identifier);
            jsonObject2.put("phoneNode", this.phoneNode.toJson());
            if (!TextUtils.isEmpty((CharSequence)this.externalId)) {
                jsonObject2.put("externalId", this.externalId);
            }
            jsonObject4.put("token", this.token);
            jsonObject4.put("platform", "android");
            jsonObject4.put("deviceId", this.deviceId);
            jsonObject3.put("clientId", this.clientId);
            jsonObject3.put("clientSecret", this.clientSecret);
            jsonObject3.put("sdk", true);
            jsonObject.put("user", jsonObject2);
            jsonObject.put("deviceRegistration", jsonObject4);
            jsonObject.put("authorization", jsonObject3);
            jsonObject.put("synchronic", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
