/*
 * Reads the data object from a reply, wraps it as AuthorizedAppData and reports success only when
 * both package name and app id are non-empty.
 */
package com.lorvivel.core;

import android.text.TextUtils;

import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.standalonesdk.util.SDKUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizedAppResponseHandler extends BaseResponseHandler {

    public AuthorizedAppResponseHandler(ResultCallback2 listener, Object tag) {
        super(listener, tag);
    }

    @Override
    public void onResponse(Object response) {
        JSONObject payload = null;
        // If the text is not valid JSON, the exception is only printed and payload stays null for
        // the constructor below.
        try {
            payload = new JSONObject(response.toString()).optJSONObject("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AuthorizedAppData responseData = new AuthorizedAppData(payload);
        // The package name is checked first, so a reply missing both fields reports error code 10,
        // not 2.
        if (TextUtils.isEmpty(responseData.mPackageName)) {
            notifyError(SDKUtils.errorCodeToString(10));
        } else if (TextUtils.isEmpty(responseData.mAppId)) {
            notifyError(SDKUtils.errorCodeToString(2));
        } else {
            notifySuccess(responseData);
        }
    }
}
