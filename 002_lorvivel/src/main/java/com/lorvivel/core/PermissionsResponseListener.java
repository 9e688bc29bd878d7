/*
 * Parses an app info response into an AppInfoResponse, attaches the permissions listed in the raw
 * JSON and reports the result through notifySuccess. A response without platforms is reported with
 * error code 10. Any exception during parsing is reported as error code 1, including a response
 * that is not a JSONObject or that has no "permissions" array.
 */
package com.lorvivel.core;

import com.lorvivel.networkproxy.data.response.AppInfoResponse;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.standalonesdk.util.SDKUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionsResponseListener extends BaseResponseHandler {
    public PermissionsResponseListener(ResultCallback2 callback, Object requestTag) {
        super(callback, requestTag);
    }

    @Override
    public void onResponse(Object response) {
        try {
            AppInfoResponse apiResponse = new AppInfoResponse(response.toString());

            if(apiResponse == null) {
                notifyError(String.format(SDKUtils.errorCodeToString(12), AppInfoResponse.class.getName()));
                return;
            }
            if(apiResponse.platforms == null || apiResponse.platforms.isEmpty()){
                notifyError(SDKUtils.errorCodeToString(10));
                return;
            }

            // The permissions are read from the raw response object, not from the parsed
            // AppInfoResponse.
            JSONObject json = (JSONObject) response;
            JSONArray permissionsList = json.optJSONArray("permissions");

            ArrayList<Permission> permissions = new ArrayList<>();
            // An entry that fails with a JSONException is logged and skipped, so the list can be
            // shorter than the array.
            for (int i=0; i<permissionsList.length(); i++){
                try {
                    Permission permission = Permission.fromJson(permissionsList.getJSONObject(i));
                    permissions.add(permission);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The parsed permissions are stored on the response, so callers receive them with the
            // app info.
            apiResponse.permissions = permissions;

            notifySuccess(apiResponse);
        } catch (Exception e) {
            e.printStackTrace();
            notifyError(SDKUtils.errorCodeToString(1));
        }
    }
}
