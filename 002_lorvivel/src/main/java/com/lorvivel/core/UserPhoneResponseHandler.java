/*
 * Wraps the reply as UserPhone and reports it on a 200, 201 or 204 status, otherwise the fixed
 * message Error fetching user phone.
 */
package com.lorvivel.core;

import com.lorvivel.resources.user.UserPhone;

public class UserPhoneResponseHandler extends BaseResponseHandler {

    public UserPhoneResponseHandler(ResultCallback2 listener, Object tag) {
        super(listener, tag);
    }

    @Override
    public void onResponse(Object response) {
        UserPhone processedResponse = UserPhone.fromJson(response);
        if (isSuccessCode(processedResponse.getStatusCode())) {
            notifySuccess(processedResponse);
        }
        else{
            notifyError("Error fetching user phone");
        }
    }
}
