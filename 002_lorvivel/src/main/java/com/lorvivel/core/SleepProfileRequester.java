/*
 * Fetches the sleep profile for a date range and a token. It checks connectivity, requests a sync,
 * then queues a SleepProfileRequest, and it logs each response before forwarding it to the
 * SleepProfileCallbacks.
 */
package com.lorvivel.core;

import android.content.Context;
import android.os.Bundle;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.resources.insights.SleepProfileCallbacks;
import com.lorvivel.resources.insights.SleepProfileData;
import com.lorvivel.sdk.object.BaseResponseData;

public class SleepProfileRequester
{
    private Context context;

    public SleepProfileRequester( Context context ){
        this.context = context;
    }

    /**
     * Both bounds are in milliseconds, and only their calendar dates are sent, as yyyy-MM-dd. Two
     * times on the same day therefore give identical bounds. With no connection, onFailure(3) is
     * called immediately and needs non-null callbacks.
     */
    public void fetchSleepProfile(String token, long startTime, long endTime, final SleepProfileCallbacks callbacks)
    {
        if (!NetworkUtils.isNetworkConnected(context)) {
            callbacks.onFailure(new Bundle(), 3);
            return;
        }
        // A sync is requested on every call that has a connection, before the request is queued.
        SyncScheduler.sync(context, true, false, Consts.SyncSource.ApiServices);
        SleepProfileRequest sleepProfileRequest = new SleepProfileRequest(new RequestParams(context, token, MapUrls.BASE_URL, 0, new ResultCallback2() {

            @Override
            public void onResultSuccess(BaseResponseData dataObject, Object apiTag) {
                FileLogger.getInstance(context).logRequest("v1/users/profile/sleep", 0, true);
                if (callbacks != null) {
                    // The response is cast to SleepProfileData.
                    callbacks.onSuccess((SleepProfileData) dataObject);
                }

            }

            @Override
            public void onResultError(String error, Object apiTag) {
                FileLogger.getInstance(context).logRequest("v1/users/profile/sleep", 0, true);
                if (callbacks != null) {
                    // Server errors become code 2, and the error text is dropped.
                    callbacks.onFailure(new Bundle(), 2);
                }
            }

        }), DateFormats.formatMillis(startTime, "yyyy-MM-dd"), DateFormats.formatMillis(endTime, "yyyy-MM-dd"));

        sleepProfileRequest.enqueue();
    }

}
