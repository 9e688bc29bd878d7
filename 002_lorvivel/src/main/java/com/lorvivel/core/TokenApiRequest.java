package com.lorvivel.core;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Base for calls authorized by an access token.
 */
public abstract class TokenApiRequest extends ApiRequest<RequestPayload> {
    public TokenApiRequest(RequestParams params) {
        super(params);
    }

    @Override
    protected final JSONObject toJsonBody(RequestPayload payload) {
        return null;
    }

    // Uses the token stored for the app id if there is one, else the default access token.
    protected String resolveAccessToken() {
        String accessToken = null;
        String appId = params.appId;
        if (!TextUtils.isEmpty(appId))
            accessToken = PreferencesManager.getInstance(params.context).getString(appId);
        // An empty stored token counts as missing and also falls back to the default token.
        return !TextUtils.isEmpty(accessToken) ? accessToken : PreferencesManager.getInstance(params.context).getAccessToken();
    }
}
