/*
 * Parses each raw reply into the command package's ApiResponse, which the import selects over the
 * same-named class here, then reports success or a fixed error message according to its status
 * code.
 */
package com.lorvivel.networkproxy.data.response;

import com.lorvivel.command.ApiResponse;
import com.lorvivel.command.BaseResponseHandler;
import com.lorvivel.command.ResponseListener;

public class ResponseCallback extends BaseResponseHandler {
    public ResponseCallback(ResponseListener listener, Object userData) {
        super(listener, userData);
    }

    @Override
    public void onResponse(Object rawResponse) {
        ApiResponse response = ApiResponse.parse(rawResponse);
        if (isSuccessStatus(response.getStatusCode())) {
            notifySuccess(response);
        } else   {
            notifyError("Unexpected error");
        }
    }
}
