package com.lorvivel.command;

import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginResponse extends BaseResponseData {
    public String userLorvivelId;
    public String token;
    public String sdkToken;
    public String phoneConfirmationToken;

    private LoginResponse(final Object o) {
        super(o);
    }

    /**
     * Every early exit returns an object with all fields null: null input, no "data" key, or
     * "data" that is not an object. Missing token strings become "". userLorvivelId stays null unless
     * data.user is an object, and is "" when that object lacks lorvivelId.
     */
    public static LoginResponse parse(final Object o) {
        final LoginResponse loginResponse = new LoginResponse(o);
        if (o == null) {
            return loginResponse;
        }
        try {
            // Invalid JSON text is caught here, and the all-null response is returned.
            final JSONObject jsonObject = new JSONObject(o.toString());
            if (!jsonObject.has("data")) {
                return loginResponse;
            }
            final JSONObject optJSONObject = jsonObject.optJSONObject("data");
            if (optJSONObject == null) {
                return loginResponse;
            }
            loginResponse.token = optJSONObject.optString("token");
            loginResponse.sdkToken = optJSONObject.optString("sdkToken");
            loginResponse.phoneConfirmationToken = optJSONObject.optString("phoneConfirmationToken");
            if (optJSONObject.has("user")) {
                final JSONObject optJSONObject2 = optJSONObject.optJSONObject("user");
                if (optJSONObject2 != null) {
                    loginResponse.userLorvivelId = optJSONObject2.optString("lorvivelId");
                }
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        return loginResponse;
    }
}
