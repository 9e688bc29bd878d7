/*
 * Parses a raw response envelope into an ApiResponse. The input is turned into text and re-parsed
 * as JSON, and the top-level status code, status and timestamp are copied before the nested
 * parsers run. AuthPayload.parse receives the whole envelope and finds its data object itself to
 * read tokens and permissions. ErrorInfo.parse turns each element of the errors array into a code
 * plus a list of missing permissions. Each parser catches JSONException itself and returns
 * whatever it had filled in so far, so callers get an object back that may be only partly
 * populated.
 */
package com.lorvivel.networkproxy.data.response;

import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.command.JsonModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse extends BaseResponseData {

    /**
     * Stays 0 when parsing fails before this key is read, but becomes -1 when the JSON parses and
     * simply lacks status_code.
     */
    protected int statusCode;
    public String status;
    public AuthPayload auth;
    public ArrayList<ErrorInfo> errors;
    public long timestamp;

    public static class ErrorInfo{
        private String code;
        public ArrayList<Permission> missingPermissions;

        public String getCode() {
            return code;
        }

        public static ErrorInfo parse(JSONObject jsonObject){
            ErrorInfo result = new ErrorInfo();
            if (jsonObject == null) {
                return result;
            }
            try {
                result.code = jsonObject.has("code") ? jsonObject.getString("code") : "";
                JSONArray permissionsArray = jsonObject.has("missingPermissions") ? jsonObject.getJSONArray("missingPermissions") : null;
                // The list is created even without a missingPermissions key, so callers see an
                // empty list; only a null jsonObject leaves it null.
                result.missingPermissions = new ArrayList<>();
                if (permissionsArray != null && permissionsArray.length() > 0){
                    for (int j = 0; j < permissionsArray.length(); j++){
                        result.missingPermissions.add(Permission.fromJson(permissionsArray.getJSONObject(j)));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    public static class AuthPayload extends JsonModel {
        private String token;
        private String sdkToken;

        public String getToken() {
            return token;
        }

        public String getSdkToken() {
            return sdkToken;
        }

        private ArrayList<Permission> permissions;

        @Override
        public JSONObject toJson() {
            return null;
        }

        public static AuthPayload parse(Object rawData){
            AuthPayload result = new AuthPayload();
            if (rawData == null) {
                return result;
            }
            try {
                JSONObject jsonObject = new JSONObject(rawData.toString());

                // getJSONObject throws when data is missing or not an object, and the catch then
                // returns the payload with token, sdkToken and permissions still null.
                JSONObject dataObject = jsonObject.getJSONObject("data");

                result.token = dataObject.has("token") ? dataObject.getString("token") : "";
                result.sdkToken = dataObject.optString("sdkToken");
                result.permissions = new ArrayList<>();
                // A missing permissions array throws here after both tokens are set, leaving an
                // empty list; a bad element midway keeps the permissions parsed before it.
                JSONArray permissionArray = dataObject.getJSONArray("permissions");

                for (int i = 0; i < permissionArray.length(); i ++){
                    result.permissions.add(Permission.fromJson(permissionArray.getJSONObject(i)));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    public ApiResponse(Object rawResponse) {
        super(rawResponse);
    }

    public static ApiResponse parse(Object rawResponse) {
        ApiResponse result = new ApiResponse(rawResponse);
        if (rawResponse == null) {
            return result;
        }

        try {
            JSONObject jsonObject = new JSONObject(rawResponse.toString());

            // Fields are assigned in order, so an exception on one key aborts the rest and leaves
            // the later fields, auth and errors at their defaults.
            result.statusCode = jsonObject.has("status_code") ? jsonObject.getInt("status_code") : -1;
            result.status = jsonObject.has("status") ? jsonObject.getString("status") : "";
            result.timestamp = jsonObject.has("timestamp") ? jsonObject.getLong("timestamp") : 0;

            // The envelope is passed rather than its data object because AuthPayload.parse looks
            // up data itself.
            result.auth = AuthPayload.parse(jsonObject);

            result.errors = new ArrayList<>();
            JSONArray errorsArray = jsonObject.has("errors") ? jsonObject.getJSONArray("errors") : null;
            if (errorsArray != null && errorsArray.length() > 0){
                for (int i = 0; i < errorsArray.length(); i++){
                    result.errors.add(ErrorInfo.parse(errorsArray.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
