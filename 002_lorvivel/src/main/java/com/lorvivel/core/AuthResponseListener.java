/*
 * Turns an authentication response into an ApiResponse and reports it to the callback through the
 * notify methods inherited from BaseResponseHandler.
 */
package com.lorvivel.core;

import com.lorvivel.networkproxy.data.response.ApiResponse;
import com.lorvivel.standalonesdk.util.SDKUtils;

public class AuthResponseListener extends BaseResponseHandler {

    public AuthResponseListener(ResultCallback2 callback, Object requestTag) {
        super(callback, requestTag);
    }

    @Override
    public void onResponse(Object response) {
        ApiResponse apiResponse = ApiResponse.parse(response);

        // A response that ApiResponse.parse cannot read is reported with the error code 12 text,
        // formatted with the ApiResponse class name.
        if(apiResponse == null) {
            notifyError(String.format(SDKUtils.errorCodeToString(12), ApiResponse.class.getName()));
            return;
        }

        if("failure".equalsIgnoreCase(apiResponse.status)) {
            // A "failure" status, in any letter case, reports only the first error's message and
            // code, so the errors list must hold at least one entry here.
            notifyErrorWithTag(apiResponse.errors.get(0).getMessage(), apiResponse.errors.get(0).getCode());
        } else {
            notifySuccess(apiResponse);
        }
    }
}
