package com.lorvivel.wtf;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.lorvivel.command.ApiRequest2;
import com.lorvivel.command.ImageRequestManager;
import com.lorvivel.command.SettingsStore;
import com.lorvivel.command.VolleyRequestBuilder;
import com.lorvivel.core.ApiConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets a new token from the server in exchange for the stored refresh token: POST
 * {API}api/v1/oauth/token with the grant type, answered like a login (data.accessToken,
 * data.refreshToken).
 */
public class TokenFetcher extends TokenStore {

    @Override
    public Token fetchToken(Context context) throws VolleyError {
        return requestToken(context, "refresh_token");
    }

    @Override
    public Token fetchUpgradedToken(Context context) throws VolleyError {
        return requestToken(context, "upgrade");
    }

    /**
     * Blocks until the answer arrives; an error status or no connection throws. A single attempt,
     * as the other token requests make.
     */
    private Token requestToken(Context context, String grantType) throws VolleyError {
        JSONObject body = new JSONObject();
        try {
            body.put("grantType", grantType);
            body.put("refreshToken", SettingsStore.getInstance(context).getRefreshToken());
        } catch (JSONException e) {
            throw new VolleyError(e);
        }
        ApiRequest2 request = new VolleyRequestBuilder.Builder2(ApiConfig.API_BASE_URL + "api/v1/oauth/token", Request.Method.POST)
                .withBody(body)
                .withRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F))
                .build().build(context);
        return Token.parse((JSONObject) ImageRequestManager.getInstance(context).executeRequest(request).result);
    }
}
