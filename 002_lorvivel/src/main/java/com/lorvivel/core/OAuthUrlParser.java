package com.lorvivel.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OAuth URL of a device node, from the "oauth_url" of the node answer ({"node": {...}} or
 * the node itself).
 */
public class OAuthUrlParser extends ResultParser {
    private String oauthUrl;

    @Override
    public void parseResponse(String response, int statusCode) {
        try {
            JSONObject json = new JSONObject(response);
            JSONObject node = json.optJSONObject("node") != null ? json.optJSONObject("node") : json;
            oauthUrl = node.optString("oauth_url", null);
            success = statusCode >= 200 && statusCode < 300 && oauthUrl != null;
        } catch (JSONException e) {
            success = false;
        }
    }

    public String getOauthUrl() {
        return oauthUrl;
    }
}
