package com.lorvivel.wtf;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A credential token the token service hands back: the access token sent as Bearer with every
 * request, and the refresh token that gets the next one.
 */
public class Token {

    public final String accessToken;
    public final String refreshToken;

    public Token(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    /**
     * Reads the answer's "data" object (the login data fields accessToken and refreshToken); null
     * when the answer holds no access token.
     */
    public static Token parse(JSONObject response) {
        JSONObject data = response == null ? null : response.optJSONObject("data");
        if (data == null || TextUtils.isEmpty(data.optString("accessToken"))) {
            return null;
        }
        return new Token(data.optString("accessToken"), data.optString("refreshToken"));
    }
}
