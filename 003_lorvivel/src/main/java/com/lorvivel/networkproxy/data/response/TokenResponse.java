/*
 * Copies the token, SDK token, phone confirmation token and user id from a reply's data object
 * into public fields.
 */
package com.lorvivel.networkproxy.data.response;

import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenResponse extends BaseResponseData {

    public String token;
    public String sdkToken;
    public String lorvivelId;
    public String phoneConfirmationToken;

    public TokenResponse(Object rawResponse) {
        super(rawResponse);
    }


    /**
     * Fields stay null when the input is null, has no "data" object, or is malformed. Inside data,
     * missing tokens become "", and lorvivelId is set only from a data.user object.
     */
    public static TokenResponse parse(Object rawResponse) {
        TokenResponse result = new TokenResponse(rawResponse);
        if (rawResponse == null) {
            return result;
        }
        try {
            // The input is re-parsed from its toString text, so either a JSONObject or a JSON
            // string works.
            JSONObject jsonResponse = new JSONObject(rawResponse.toString());
            if (!jsonResponse.has("data")){
                return result;
            }
            // A data value that is JSON null or not an object leaves every field null even though
            // the key exists.
            JSONObject dataJson = jsonResponse.optJSONObject("data");
            if (dataJson != null){
                result.token = dataJson.optString("token");
                result.sdkToken = dataJson.optString("sdkToken");
                result.phoneConfirmationToken = dataJson.optString("phoneConfirmationToken");
                if (dataJson.has("user")) {
                    // A user value that is not an object also leaves lorvivelId null.
                    JSONObject userJson = dataJson.optJSONObject("user");
                    if (userJson != null) {
                        result.lorvivelId = userJson.optString("lorvivelId");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
