/*
 * Parses a login reply into one of three outcomes, chosen by which token its data object carries,
 * and records the outcome in loginState. A phone confirmation token takes priority, then an
 * identifying token with an optional phone. Otherwise the profile fields, access token, activation
 * flag, human-readable email errors and metadata are read as a normal login. Without a data
 * object, or when parsing fails before any branch runs, loginState stays NotDefined and the other
 * fields keep their defaults.
 */
package com.lorvivel.networkproxy.data.response;

import com.lorvivel.android.object.LoginState;
import com.lorvivel.sdk.object.BaseResponseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse extends BaseResponseData {
    public String name;
    public String email;
    public String photo;
    public HumanErrors humanErrors;
    public String accessToken;
    public String lorvivelId;
    public String identifyingToken;
    public String createdAt;
    public String updatedAt;
    public String phone;
    public String phoneConfirmationToken;
    public boolean userActivated;
    public Metadata metadata;
    public LoginState loginState = LoginState.NotDefined;

    public LoginResponse(Object rawResponse) {
        super(rawResponse);
    }

    public static LoginResponse parse(Object rawResponse) {
        LoginResponse result = new LoginResponse(rawResponse);
        if (rawResponse == null) {
            return result;
        }
        try {
            JSONObject jsonResponse = new JSONObject(rawResponse.toString());
            // A reply that lacks data, or whose data is JSON null or not an object, returns with
            // loginState still NotDefined.
            if (!jsonResponse.has("data")){
                return result;
            }
            JSONObject dataJson = jsonResponse.optJSONObject("data");
            if (dataJson != null){
                // Example: data holding both phoneConfirmationToken and identifyingToken gives
                // PhoneConfirmation, and identifyingToken stays null.
                if (dataJson.has("phoneConfirmationToken")){
                    // loginState is set before the token is read, so if that read throws, the
                    // state has already changed while the token remains null.
                    result.loginState = LoginState.PhoneConfirmation;
                    result.phoneConfirmationToken = dataJson.getString("phoneConfirmationToken");
                }else if (dataJson.has("identifyingToken")) {
                    result.loginState = LoginState.IdentifyPhone;
                    result.identifyingToken = dataJson.getString("identifyingToken");
                    // An explicit JSON null for phone becomes a Java null here instead of being
                    // passed to getString.
                    result.phone = dataJson.has("phone") && !dataJson.isNull("phone") ? dataJson.getString("phone") : null;
                } else {
                    result.loginState = LoginState.Normal;
                    result.name = dataJson.has("name") ? dataJson.getString("name") : "";
                    result.email = dataJson.has("email") ? dataJson.getString("email") : "";
                    result.photo = dataJson.has("photo") ? dataJson.getString("photo") : "";
                    result.accessToken = dataJson.has("accessToken") ? dataJson.getString("accessToken") : "";
                    result.lorvivelId = dataJson.has("lorvivelId") ? dataJson.getString("lorvivelId") : "";
                    result.createdAt = dataJson.has("createdAt") ? dataJson.getString("createdAt") : "";
                    result.updatedAt = dataJson.has("updatedAt") ? dataJson.getString("updatedAt") : "";
                    result.humanErrors = dataJson.has("human_errors") ? HumanErrors.parse(dataJson.getJSONObject("human_errors")) : null;
                    // An absent userActivated means false; getBoolean runs only when the key
                    // exists.
                    result.userActivated = dataJson.has("userActivated") && dataJson.getBoolean("userActivated");
                    result.metadata = dataJson.has("metadata") ? Metadata.parse(dataJson.getJSONObject("metadata")) : null;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static class HumanErrors {
        public ArrayList<String> emails;

        public static HumanErrors parse(JSONObject jsonObject) {
            HumanErrors result = new HumanErrors();
            // The list is created before the null check, so emails is never null, even for a null
            // jsonObject.
            result.emails = new ArrayList<>();
            if (jsonObject == null) {
                return result;
            }

            try {
                // A missing email key falls back to an empty array, so no emails are added.
                JSONArray errors = jsonObject.has("email") ? jsonObject.getJSONArray("email") : new JSONArray();
                if (errors != null) {
                    for (int i = 0; i < errors.length(); i++) {
                        result.emails.add(errors.getString(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }
    }

    public static class Metadata {
        public ArrayList<String> communicationInterests;

        /**
         * Accepts any object whose toString yields JSON text and re-parses it;
         * communicationInterests is created up front, so it is empty rather than null on null or
         * bad input.
         */
        public static Metadata parse(Object rawResponse) {
            Metadata result = new Metadata();
            result.communicationInterests = new ArrayList<>();
            if (rawResponse == null) {
                return result;
            }

            try {
                JSONObject jsonObject = new JSONObject(rawResponse.toString());
                JSONArray ci = jsonObject.has("communicationInterests") ? jsonObject.getJSONArray("communicationInterests") : null;
                if (ci != null && ci.length() > 0) {
                    for (int i = 0; i < ci.length(); i++) {
                        result.communicationInterests.add(ci.getString(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }
    }
}
