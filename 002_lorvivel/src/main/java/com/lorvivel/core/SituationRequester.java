/*
 * Fetches the user's situations for a token. It checks connectivity, requests a sync, then queues
 * a SituationsRequest, and it logs each response to the file log before forwarding it to the
 * SituationCallbacks.
 */
package com.lorvivel.core;

import android.content.Context;
import android.os.Bundle;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.resources.situation.SituationCallbacks;
import com.lorvivel.resources.situation.SituationData;
import com.lorvivel.sdk.object.BaseResponseData;

public class SituationRequester {

    private Context context;

    public SituationRequester(Context context) {
        this.context = context;
    }

    /**
     * timestampedFlag is passed unchanged to SituationsRequest. The no-connection path calls
     * onFailure(3) directly, so callbacks must be non-null there, while the response paths skip
     * null.
     */
    public void fetchSituations(TimestampedFlag timestampedFlag, String token , final SituationCallbacks callbacks)
    {
        if ( ! NetworkUtils.isNetworkConnected(context))
        {
            callbacks.onFailure( new Bundle(), 3 );
            return;
        }

        // A sync is requested on every call that has a connection, before the request is queued.
        SyncScheduler.sync(context, true, false, Consts.SyncSource.ApiServices);

        SituationsRequest situationRequest = new SituationsRequest(new RequestParams(context, token, MapUrls.BASE_URL, 0, new ResultCallback2() {

            @Override
            public void onResultSuccess(BaseResponseData dataObject, Object apiTag)
            {
                FileLogger.getInstance(context).logRequest("v1/users/@bearer/situations?timestamp=" , 0 , true);
                if (callbacks != null) {
                    // The response is cast to SituationData, so any other type throws
                    // ClassCastException.
                    callbacks.onSuccess((SituationData) dataObject );
                }

            }

            @Override
            public void onResultError(String error, Object apiTag)
            {
                FileLogger.getInstance(context).logRequest("v1/users/@bearer/situations?timestamp=" , 0 , false);
                if (callbacks != null) {
                    // Server errors become code 2 with an empty Bundle.
                    callbacks.onFailure(new Bundle(), 2);
                }
            }

        }), timestampedFlag);

        situationRequest.enqueue();
    }

}
