package com.lorvivel.networkproxy.data.response;

import com.lorvivel.command.ResponseHandler;
import com.lorvivel.command.ResponseListener;

public class ResponseCallback extends ResponseHandler {
    public ResponseCallback(ResponseListener listener, Object userData) {
        super(listener, userData);
    }

    /**
     * Any status rejected by isSuccessStatus reports the fixed text "Unexpected error", and the
     * parsed response is not passed on.
     */
    @Override
    public void onResponse(Object rawResponse) {
        StatusResponse response = StatusResponse.parse(rawResponse);
        if (isSuccessStatus(response.getStatusCode())) {
            notifySuccess(response);
        } else   {
            notifyError("Unexpected error");
        }
    }
}
