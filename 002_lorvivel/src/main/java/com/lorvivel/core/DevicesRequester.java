/*
 * Requests the device list for a token and reports the outcome to a DevicesRequestCallback. Each
 * response, good or bad, is also written to the file log.
 */
package com.lorvivel.core;

import android.content.Context;

import com.lorvivel.resources.device.DevicesRequestCallback;
import com.lorvivel.resources.device.DevicesResponseData;
import com.lorvivel.sdk.object.BaseResponseData;

public class DevicesRequester
{

    /**
     * The context is passed on each call rather than stored. With no connection, onFailure(3)
     * fires synchronously and nothing is queued. The callback is used on every path, so it must be
     * non-null.
     */
    public void request(final Context context, String token, final DevicesRequestCallback callback)
    {
        if (!NetworkUtils.isNetworkConnected(context)) {
            callback.onFailure(3);
            return;
        }

        new DevicesRequest(new RequestParams(context, token, MapUrls.BASE_URL, 0, new ResultCallback2() {

            @Override
            public void onResultSuccess(BaseResponseData dataObject, Object apiTag)
            {
                FileLogger.getInstance(context).logRequest("v1/devices", 0, true);
                // The response is cast to DevicesResponseData.
                callback.onSuccess((DevicesResponseData) dataObject);
            }

            @Override
            public void onResultError(String error, Object apiTag)
            {
                FileLogger.getInstance(context).logRequest("v1/devices", 0, false);
                // Any error is reported as code 2, and the error text is discarded.
                callback.onFailure(2);
            }

        })).enqueue();

    }
}
