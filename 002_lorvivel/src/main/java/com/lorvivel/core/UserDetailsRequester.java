/*
 * Fetches the user's details for a token and passes them to UserDetailsCallbacks, logging each
 * response to the file log. Unlike the summary, sleep and situation requesters, it requests no
 * sync first.
 */
package com.lorvivel.core;

import android.content.Context;
import android.os.Bundle;

import com.lorvivel.resources.user.UserDetails;
import com.lorvivel.resources.user.UserDetailsCallbacks;
import com.lorvivel.sdk.object.BaseResponseData;

public class UserDetailsRequester
{
    private Context context;

    public UserDetailsRequester( Context context )
    {
        this.context = context;
    }

    /**
     * callbacks is used without a null check on every path, so it must be non-null. With no
     * connection, code 3 is sent synchronously; server errors send code 2.
     */
    public void fetchUserDetails(String token, final UserDetailsCallbacks callbacks)
    {
        if ( ! NetworkUtils.isNetworkConnected(context))
        {
            callbacks.onFailure( new Bundle(), 3 );
            return;
        }
        UserDetailsRequest userDetailsRequest = new UserDetailsRequest(new RequestParams(context, token, MapUrls.BASE_URL, 0, new ResultCallback2() {

            @Override
            public void onResultSuccess(BaseResponseData dataObject, Object apiTag)
            {
                FileLogger.getInstance(context).logRequest("v1/users/@bearer", 0 , true);
                // The response is cast to UserDetails.
                callbacks.onSuccess((UserDetails) dataObject);
            }

            @Override
            public void onResultError(String error, Object apiTag)
            {
                FileLogger.getInstance(context).logRequest("v1/users/@bearer", 0 , false);
                callbacks.onFailure(new Bundle(), 2);
            }

        }));

        userDetailsRequest.enqueue();

    }


}
