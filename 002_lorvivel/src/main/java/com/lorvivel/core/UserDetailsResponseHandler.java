/*
 * Wraps the reply as UserDetails and reports it on a 200, 201 or 204 status, otherwise the fixed
 * message Error fetching user details.
 */
package com.lorvivel.core;

import com.lorvivel.resources.user.UserDetails;

public class UserDetailsResponseHandler extends BaseResponseHandler {

    public UserDetailsResponseHandler(ResultCallback2 listener, Object tag) {
        super(listener, tag);
    }


    @Override
    public void onResponse(Object response) {
        UserDetails processedResponse = UserDetails.fromJson(response);
        if (isSuccessCode(processedResponse.getStatusCode())) {
            notifySuccess(processedResponse);
        }
        else{
            notifyError("Error fetching user details");
        }
    }
}
