/*
 * Builds the body of a token request from an optional code and a flag.
 */
package com.lorvivel.command;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthorizationTokenBody extends JsonPayload {
    private String code;
    private boolean useAuthorizationToken = false;

    public AuthorizationTokenBody(final String code, final boolean useAuthorizationToken) {
        this.code = code;
        this.useAuthorizationToken = useAuthorizationToken;
    }

    /**
     * tokenType "authorization_token" is added only when useAuthorizationToken is false, and code
     * only when it is non-empty. A true flag with an empty code gives {}.
     */
    @Override
    public final JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();
        try {
            if (!this.useAuthorizationToken) {
                jsonObject.put("tokenType", "authorization_token");
            }
            if (!TextUtils.isEmpty((CharSequence)this.code)) {
                jsonObject.put("code", this.code);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
