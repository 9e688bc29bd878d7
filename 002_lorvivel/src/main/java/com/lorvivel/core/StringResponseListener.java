/*
 * Parses the string form of a response into an ApiResponse and reports success. On a "failure"
 * status it reports only the first error's message, with no error code. A response that cannot be
 * parsed gives the error code 12 text, formatted with the class name.
 */
package com.lorvivel.core;

import com.lorvivel.networkproxy.data.response.ApiResponse;
import com.lorvivel.standalonesdk.util.SDKUtils;

public class StringResponseListener extends BaseResponseHandler{


    public StringResponseListener(ResultCallback2 callback, Object requestTag) {
        super(callback, requestTag);
    }

    @Override
    public void onResponse(Object response) {
        ApiResponse apiResponse = ApiResponse.parse(response.toString());

        if(apiResponse == null) {
            notifyError(String.format(SDKUtils.errorCodeToString(12), ApiResponse.class.getName()));
            return;
        }

        if("failure".equalsIgnoreCase(apiResponse.status)) {
            // The errors list must hold at least one entry for a failure status.
            notifyError(apiResponse.errors.get(0).getMessage());
        } else {
            notifySuccess(apiResponse);
        }
    }
}
