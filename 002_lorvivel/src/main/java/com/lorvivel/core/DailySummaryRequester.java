/*
 * Fetches the summary for one day for a token. The method checks connectivity, requests a sync,
 * then queues a DailySummaryRequest, and it logs each response to the file log before passing the
 * result to the given callbacks.
 */
package com.lorvivel.core;

import android.content.Context;
import android.os.Bundle;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.resources.insights.DailySummaryCallbacks;
import com.lorvivel.resources.insights.DailySummaryData;
import com.lorvivel.sdk.object.BaseResponseData;

public class DailySummaryRequester {
    private Context context;

    public DailySummaryRequester(Context context) {
        this.context = context;
    }

    /**
     * dayOfInterest is in milliseconds, and only its calendar date is sent, as yyyy-MM-dd. With no
     * connection, onFailure is called at once with code 3, which needs non-null callbacks, while
     * the response paths skip null callbacks.
     */
    public void fetchDailySummary(String token, long dayOfInterest, final DailySummaryCallbacks callbacks) {

        if (!NetworkUtils.isNetworkConnected(context)) {
            callbacks.onFailure(new Bundle(), 3);
            return;
        }
        // A sync is requested on every call that has a connection, before the request is queued.
        SyncScheduler.sync(context, true, false, Consts.SyncSource.ApiServices);
        DailySummaryRequest dailySummaryRequest = new DailySummaryRequest(new RequestParams(context, token, MapUrls.BASE_URL, 0, new ResultCallback2() {

            @Override
            public void onResultSuccess(BaseResponseData dataObject, Object apiTag) {
                FileLogger.getInstance(context).logRequest("v1/users/profile/daily_summary", 0, true);
                if (callbacks != null) {
                    // The response is cast to DailySummaryData, so any other response type throws
                    // ClassCastException here.
                    callbacks.onSuccess((DailySummaryData) dataObject);
                }

            }

            @Override
            public void onResultError(String error, Object apiTag) {
                FileLogger.getInstance(context).logRequest("v1/users/profile/daily_summary", 0, false);
                if (callbacks != null) {
                    // Every server error is reduced to code 2 with an empty Bundle, and the error
                    // text is dropped.
                    callbacks.onFailure(new Bundle(), 2);
                }
            }

        }), DateFormats.formatMillis(dayOfInterest, "yyyy-MM-dd"));

        dailySummaryRequest.enqueue();
    }


}
