/*
 * Parses the reply as a LoginResponse and passes it to the listener only for a 200, 201 or 204
 * status; any other status produces no callback.
 */
package com.lorvivel.core;

import com.lorvivel.networkproxy.data.response.LoginResponse;

public class AuthenticationResponseHandler extends BaseResponseHandler {

    public AuthenticationResponseHandler(ResultCallback2 listener, Object tag) {
        super(listener, tag);
    }


    @Override
    public void onResponse(Object response) {
        LoginResponse processedResponse = LoginResponse.parse(response);
        if (isSuccessCode(processedResponse.getStatusCode()))
            notifySuccess(processedResponse);
    }
}
