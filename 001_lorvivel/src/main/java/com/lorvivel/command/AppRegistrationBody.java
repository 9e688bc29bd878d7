/*
 * Holds the fields of an app registration request and writes them as one flat JSON object in which
 * "sdk" is always true.
 */
package com.lorvivel.command;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppRegistrationBody extends JsonPayload {
    private String clientId;
    private String clientSecret;
    private String keyHash;
    private String platform;
    private JSONArray permissions;
    private String externalId;

    /**
     * Private base constructor. The public one chains to it and then adds externalId, so every
     * instance goes through both.
     */
    private AppRegistrationBody(final String clientId, final String clientSecret, final String keyHash, final String platform, final JSONArray permissions) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.keyHash = keyHash;
        this.platform = platform;
        this.permissions = permissions;
    }

    public AppRegistrationBody(final String clientId, final String clientSecret, final String keyHash, final String platform, final JSONArray jsonArray, final String externalId) {
        this(clientId, clientSecret, keyHash, platform, jsonArray);
        this.externalId = externalId;
    }

    /**
     * Keys are sent as written here, including the snake_case "key_hash". With Android's org.json,
     * putting a null value removes the key, so a null clientId or permissions is simply left out.
     * externalId is added only when non-empty. On a JSONException the error is printed and the
     * object built so far is returned.
     */
    @Override
    public final JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("clientId", this.clientId);
            jsonObject.put("clientSecret", this.clientSecret);
            jsonObject.put("key_hash", this.keyHash);
            jsonObject.put("platform", this.platform);
            jsonObject.put("sdk", true);
            jsonObject.put("permissions", this.permissions);
            if (!TextUtils.isEmpty((CharSequence)this.externalId)) {
                jsonObject.put("externalId", this.externalId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
