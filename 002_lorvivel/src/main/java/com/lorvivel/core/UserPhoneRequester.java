/*
 * Fetches the user's phone data for a token and passes it to UserPhoneCallbacks, logging each
 * response to the file log. No sync is requested before the request is queued.
 */
package com.lorvivel.core;

import android.content.Context;
import android.os.Bundle;

import com.lorvivel.resources.user.UserPhone;
import com.lorvivel.resources.user.UserPhoneCallbacks;
import com.lorvivel.sdk.object.BaseResponseData;

public class UserPhoneRequester
{
    private Context context;

    public UserPhoneRequester( Context context )
    {
        this.context = context;
    }

    /**
     * callbacks is used without a null check on every path, so it must be non-null. With no
     * connection, onFailure(3) runs immediately and nothing is queued; server errors give code 2.
     */
    public void fetchUserPhone( String token, final UserPhoneCallbacks callbacks)
    {
        if ( ! NetworkUtils.isNetworkConnected(context))
        {
            callbacks.onFailure(new Bundle(), 3);
            return;
        }

        UserPhoneRequest userPhoneRequest = new UserPhoneRequest(new RequestParams(context, token, MapUrls.BASE_URL, 0, new ResultCallback2() {

            @Override
            public void onResultSuccess(BaseResponseData dataObject, Object apiTag) {
                FileLogger.getInstance(context).logRequest("v1/users/@bearer/phone", 0 , true);
                // The response is cast to UserPhone.
                callbacks.onSuccess((UserPhone) dataObject);
            }

            @Override
            public void onResultError(String error, Object apiTag) {
                FileLogger.getInstance(context).logRequest("v1/users/@bearer/phone", 0 , false);
                callbacks.onFailure( new Bundle(), 2);
            }

        }));

        userPhoneRequest.enqueue();
    }
}
