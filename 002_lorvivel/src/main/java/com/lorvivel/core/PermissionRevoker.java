/*
 * Revokes an app's permissions by queueing an access-token request for appId. Each response is
 * logged to logcat and to the file log, then reported as true or false through a
 * BooleanResultCallback.
 */
package com.lorvivel.core;

import android.content.Context;
import android.util.Log;

import com.lorvivel.sdk.object.BaseResponseData;

public class PermissionRevoker {

    private Context context;

    public PermissionRevoker(Context context) {
        this.context = context;
    }

    /**
     * appId fills the RequestParams slot that the other requesters use for a token, and the base
     * URL comes from ApiConfig rather than MapUrls.
     */
    public void revokePermissions(String appId, final BooleanResultCallback callback) {
        //Call the API
        AccessTokenRequest accessTokenRequest = new AccessTokenRequest(new RequestParams(context, appId, ApiConfig.apiBaseUrl, 3, new ResultCallback2() {
            @Override
            public void onResultSuccess(BaseResponseData dataObject, Object apiTag) {
                Log.i(this.getClass().getSimpleName(), "Successfully revoked permissions");
                FileLogger.getInstance(context).logRequest("v1/access_tokens", 3, true);
                // The callback is invoked once per response and must be non-null.
                callback.onResult(true);
            }

            @Override
            public void onResultError(String errorMessage, Object apiTag) {
                Log.e(this.getClass().getSimpleName(), "There was an error revoking permissions");
                FileLogger.getInstance(context).logRequest("v1/access_tokens", 3, false);
                // The error message is not passed on; the caller only learns false.
                callback.onResult(false);
            }
        }));
        accessTokenRequest.enqueue();
    }
}
