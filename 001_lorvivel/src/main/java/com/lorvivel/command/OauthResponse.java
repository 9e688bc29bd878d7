package com.lorvivel.command;

import org.json.JSONException;
import org.json.JSONObject;

public final class OauthResponse extends ResponseHandler {

    public String oauthUrl;

    @Override
    public final void parseResponse(final String jsonString, final int responseCode) {
        try {

            JSONObject jsonObject = new JSONObject(jsonString);

            // Null rather than "" when the key is absent. valid is still true whenever the body is
            // JSON.
            oauthUrl = jsonObject.optString("oauth_url", null);

            this.valid = true;
        } catch (JSONException e) {

            this.valid = false;
            e.printStackTrace();
        }
    }
}
