/*
 * Loads the subscription list and passes it to remote GetSubscriptionsRequestCallbacks. It either
 * uses a token given by the caller or uses the stored access token together with an app ID. Both
 * entry points check connectivity first, then that a token is present, before queueing a
 * SubscriptionListRequest. Every outcome goes through notifyFailure or notifySuccess, which log it
 * and then forward it. The callbacks are held in one field shared by both methods, so results
 * still pending from an earlier call reach the callbacks of the latest call.
 */
package com.lorvivel.core;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lorvivel.networkproxy.data.response.SubscriptionsResponse;
import com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks;
import com.lorvivel.sdk.object.BaseResponseData;

public class SubscriptionsRequester {

    private Context context;
    private GetSubscriptionsRequestCallbacks callbacks;

    public SubscriptionsRequester( Context context ) {
        this.context = context;
    }

    /**
     * The callbacks are stored before any check, so even early failures can reach them. The order
     * is no connection (code 3), then a null or empty token (code 7), since TextUtils.isEmpty
     * treats both the same. Server errors give code 2.
     */
    public void getSubscriptions( GetSubscriptionsRequestCallbacks callbacks, String token ) {

        this.callbacks = callbacks;

        if (!NetworkUtils.isNetworkConnected(context)) {
            notifyFailure( 3 );
            return;
        }

        if( TextUtils.isEmpty( token ) )
        {
            notifyFailure( 7 );
            return;
        }


        SubscriptionListRequest request = new SubscriptionListRequest(new RequestParams(context, null, MapUrls.BASE_URL, 0, new ResultCallback2() {

            @Override
            public void onResultSuccess(BaseResponseData dataObject, Object apiTag) {
                SubscriptionsResponse response = (SubscriptionsResponse) dataObject;
                notifySuccess(response);
            }

            @Override
            public void onResultError(String error, Object apiTag) {
                notifyFailure( 2);
            }

        }), token);

        request.enqueue();
    }


    /**
     * Unlike getSubscriptions, the token is not passed in but read from the stored preferences,
     * and appId goes into RequestParams.
     */
    public void getSubscriptionsByApp( GetSubscriptionsRequestCallbacks callbacks, String appId ) {

        this.callbacks = callbacks;
        // Read before the connectivity check, though it is used only after that check passes.
        String accessToken = PreferencesManager.getInstance(context).getAccessToken();
        if (!NetworkUtils.isNetworkConnected(context)) {
            notifyFailure( 3 );
            return;
        }

        if( TextUtils.isEmpty( accessToken ) )
        {
            notifyFailure( 7 );
            return;
        }


        SubscriptionListRequest request = new SubscriptionListRequest(new RequestParams(context, appId, MapUrls.BASE_URL, 0, new ResultCallback2() {

            @Override
            public void onResultSuccess(BaseResponseData dataObject, Object apiTag) {
                SubscriptionsResponse response = (SubscriptionsResponse) dataObject;
                notifySuccess( response);
            }

            @Override
            public void onResultError(String error, Object apiTag) {
                notifyFailure(2);
            }

        }), accessToken);

        request.enqueue();
    }

    /**
     * Null callbacks are allowed here. A RemoteException from the client is caught and printed.
     */
    protected void notifyFailure(int errorCode) {

        FileLogger.getInstance(context).logRequest("v1/subscriptions?pageSize=100", 0 , false);
        try {
            if( callbacks != null )
            {
                callbacks.onFailure( new Bundle(), errorCode );
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards only the list from getSubscriptions(), not the whole response.
     */
    protected void notifySuccess( SubscriptionsResponse response) {
        FileLogger.getInstance(context).logRequest("v1/subscriptions?pageSize=100", 0 , true);
        try {
            if( callbacks != null )
            {
                callbacks.onSuccess(response.getSubscriptions());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
