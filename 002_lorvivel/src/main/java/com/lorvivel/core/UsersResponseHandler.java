/*
 * Parses the reply as a TokenResponse and reports it on a 200, 201 or 204 status; any other status
 * reports the fixed text Unexpected error.
 */
package com.lorvivel.core;

import com.lorvivel.networkproxy.data.response.TokenResponse;

public class UsersResponseHandler extends BaseResponseHandler {

    public UsersResponseHandler(ResultCallback2 listener, Object tag) {
        super(listener, tag);
    }


    @Override
    public void onResponse(Object response) {
        TokenResponse processedResponse = TokenResponse.parse(response);
        if (isSuccessCode(processedResponse.getStatusCode())) {
            notifySuccess(processedResponse);
        }
        else{
            notifyError("Unexpected error");
        }

    }

}
