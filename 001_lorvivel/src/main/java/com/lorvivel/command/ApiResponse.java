/*
 * Parses a server reply, given as any object whose toString() is JSON, into a status code, status
 * text, timestamp, a nested token block and a list of errors. ApiResponse.parse reads the top
 * level itself. It hands the same JSONObject to AuthTokenData.parse for the "data" block, and each
 * element of "errors" to ApiError.parse. Each parser catches and prints its own JSONException, so
 * callers always get an object back, holding whatever fields were filled before the failure.
 */
package com.lorvivel.command;

import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.object.Permission;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiResponse extends BaseResponseData
{
    /**
     * Set to -1 when the reply has no status_code key. It keeps the int default 0 when o is null
     * or its text is not JSON.
     */
    protected int statusCode;
    public String status;
    public AuthTokenData data;
    public ArrayList<ApiError> errors;
    public long timestamp;
    
    private ApiResponse(final Object o) {
        super(o);
    }
    
    /**
     * Fields are filled in a fixed order. A JSONException part way through, such as a non-numeric
     * "timestamp", leaves data and errors null while statusCode and status are already set.
     * Missing keys get defaults: status "" and timestamp 0.
     */
    public static ApiResponse parse(final Object o) {
        final ApiResponse apiResponse = new ApiResponse(o);
        if (o != null) {
            try {
                final JSONObject jsonObject = new JSONObject(o.toString());
                int statusCode;
                if (jsonObject.has("status_code")) {
                    statusCode = jsonObject.getInt("status_code");
                }
                else {
                    statusCode = -1;
                }
                apiResponse.statusCode = statusCode;
                String status;
                if (jsonObject.has("status")) {
                    status = jsonObject.getString("status");
                }
                else {
                    status = "";
                }
                apiResponse.status = status;
                long timestamp;
                if (jsonObject.has("timestamp")) {
                    timestamp = jsonObject.getLong("timestamp");
                }
                else {
                    timestamp = 0L;
                }
                apiResponse.timestamp = timestamp;
                // Passes the whole reply. AuthTokenData.parse re-reads it from its text and looks
                // inside its "data" object.
                apiResponse.data = AuthTokenData.parse(jsonObject);
                apiResponse.errors = new ArrayList<ApiError>();
                JSONArray jsonArray;
                if (jsonObject.has("errors")) {
                    jsonArray = jsonObject.getJSONArray("errors");
                }
                else {
                    jsonArray = null;
                }
                // An absent or empty "errors" array leaves an empty list rather than null. An
                // element that is not an object ends the loop through the catch, and the errors
                // added before it are kept.
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        apiResponse.errors.add(ApiError.parse(jsonArray.getJSONObject(i)));
                    }
                }
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return apiResponse;
    }
    
    public static final class ApiError
    {
        public String code;
        public ArrayList<Permission> missingPermissions;

        /**
         * A null argument gives an ApiError with every field null. Otherwise code defaults to ""
         * and missingPermissions to an empty list.
         */
        public static ApiError parse(final JSONObject jsonObject) {
            final ApiError apiError = new ApiError();
            if (jsonObject != null) {
                try {
                    String code;
                    if (jsonObject.has("code")) {
                        code = jsonObject.getString("code");
                    }
                    else {
                        code = "";
                    }
                    apiError.code = code;
                    JSONArray jsonArray;
                    if (jsonObject.has("missingPermissions")) {
                        jsonArray = jsonObject.getJSONArray("missingPermissions");
                    }
                    else {
                        jsonArray = null;
                    }
                    apiError.missingPermissions = new ArrayList<Permission>();
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            apiError.missingPermissions.add(Permission.fromJson(jsonArray.getJSONObject(i)));
                        }
                    }
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            // This sits outside the try, so message and data are set even when code or the
            // permission list failed to parse. optString yields "" when "message" is absent.
            if (jsonObject != null) {
                apiError.message = jsonObject.optString("message");
                apiError.data = jsonObject;
            }
            return apiError;
        }

        /** The error's text, and the error object itself handed on with it. */
        public String message;
        public Object data;
    }
    
    public static final class AuthTokenData extends JsonPayload {
        public String sdkToken;
        public String userToken;
        private ArrayList<Permission> permissions;

        @Override
        public final JSONObject toJson() {
            return null;
        }

        /**
         * o must not be null, because o.toString() runs before the try. A reply without a "data"
         * object leaves every field null. If "data" lacks a "permissions" array, both tokens are
         * kept and the permission list stays empty, because the list is created before
         * getJSONArray throws.
         */
        public static AuthTokenData parse(final Object o) {
            final AuthTokenData authTokenData = new AuthTokenData();
            try {
                final JSONObject jsonObject = new JSONObject(o.toString()).getJSONObject("data");
                String token;
                if (jsonObject.has("token")) {
                    token = jsonObject.getString("token");
                }
                else {
                    token = "";
                }
                // The server's "token" key is stored as userToken and defaults to "".
                authTokenData.userToken = token;
                authTokenData.sdkToken = jsonObject.optString("sdkToken");
                authTokenData.permissions = new ArrayList<Permission>();
                final JSONArray jsonArray = jsonObject.getJSONArray("permissions");
                for (int i = 0; i < jsonArray.length(); ++i) {
                    authTokenData.permissions.add(Permission.fromJson(jsonArray.getJSONObject(i)));
                }
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
            return authTokenData;
        }
    }
}
