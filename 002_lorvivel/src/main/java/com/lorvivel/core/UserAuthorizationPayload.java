/*
 * Builds the body for authorizing a user. Phone and timezone are nested under "user"; the client
 * credentials, the permissions and an "sdk" value of true go under "authorization". The shape is
 * {"user":{"phone":…,"timezone":…},"authorization":{"sdk":true,"clientId":…,"clientSecret":…,"permissions":[…]}}.
 */
package com.lorvivel.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAuthorizationPayload extends RequestPayload {
    private String phone;
    private String timezone;
    private String clientId;
    private String clientSecret;
    private JSONArray permissions;

    public UserAuthorizationPayload(String phone, String timezone, String clientId, String clientSecret, JSONArray permissions) {
        this.phone = phone;
        this.timezone = timezone;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.permissions = permissions;
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        JSONObject user = new JSONObject();
        JSONObject authorization = new JSONObject();
        try {
            // User
            user.put("phone", phone);
            user.put("timezone", timezone);

            // Authorization
            authorization.put("sdk", true);
            authorization.put("clientId", clientId);
            authorization.put("clientSecret", clientSecret);
            authorization.put("permissions", permissions);

            // Result
            result.put("user", user);
            result.put("authorization", authorization);
        } catch (JSONException e) {
            // A JSONException is only logged, and the partly built result is still returned.
            e.printStackTrace();
        }
        return result;
    }
}
