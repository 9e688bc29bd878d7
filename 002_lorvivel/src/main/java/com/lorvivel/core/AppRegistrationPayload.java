/*
 * Serializes app registration details into a request body: the constructor stores the values and
 * toJson copies them into a new JSONObject. "sdk" is always written as true, and the key hash goes
 * under "key_hash" while the other keys use camel case.
 */
package com.lorvivel.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppRegistrationPayload extends RequestPayload {
    private String clientId;
    private String clientSecret;
    private String keyHash;
    private String platform;
    private JSONArray permissions;

    public AppRegistrationPayload(String clientId, String clientSecret, String keyHash, String platform, JSONArray permissions) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.keyHash = keyHash;
        this.platform = platform;
        this.permissions = permissions;
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("clientId", clientId);
            result.put("clientSecret", clientSecret);
            result.put("key_hash", keyHash);
            result.put("platform", platform);
            result.put("sdk", true);
            result.put("permissions", permissions);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
