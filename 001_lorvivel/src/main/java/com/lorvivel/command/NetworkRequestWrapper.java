/*
 * Sends API requests through the queue obtained from ImageRequestManager, either asynchronously
 * with callbacks or blocking for a JSONObject result. Async sends share enqueueLock and blocking
 * calls share blockingLock, so one kind never waits on the other. The network is checked before
 * any send. When it is down, async requests fail through their own error listener and blocking
 * calls return null. getErrorMessage and getStatusCode turn a VolleyError into text and a code for
 * logging and callbacks.
 */
package com.lorvivel.command;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.sdk.object.JsonResponseData;

import org.json.JSONObject;

public final class NetworkRequestWrapper {
    private static final Object enqueueLock;
    private static final Object blockingLock;

    static {
        enqueueLock = new Object();
        blockingLock = new Object();
    }

    /**
     * Uses the session's current access token and reports through requestParams.listener, passing
     * requestData back in both the success case and the error case. The request is sent gzipped
     * and uncached, with chunkNumber 1 and the SyncSource's enum name.
     */
    public static void sendSyncRequest(final RequestParams requestParams, final JSONObject jsonObject, final String dataFormatVersion, final SyncSource syncSource) {
        final String accessToken = UserSession.getInstance(requestParams.context).getAccessToken();
        final ApiRequest2 apiRequest2 = new ApiRequest2(requestParams, accessToken, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public final void onResponse(final JSONObject response) {
                final JsonResponseData jsonResponseData = new JsonResponseData(response);
                requestParams.listener.onResultSuccess(jsonResponseData, requestParams.requestData);
            }
        }, new Response.ErrorListener() {
            @Override
            public final void onErrorResponse(final VolleyError volleyError) {
                // An offline failure from enqueueRequest has no message and no response, so the
                // text becomes "Response code: -1 Error: Unknown Error".
                final String errorMessage = getErrorMessage(volleyError);
                final int statusCode = getStatusCode(volleyError);
                final StringBuilder sb = new StringBuilder("Response code: ");
                sb.append(statusCode);
                sb.append(" Error: ");
                sb.append(errorMessage);
                final String string = sb.toString();
                final Context applicationContext = requestParams.context.getApplicationContext();
                if (applicationContext != null) {
                    Logger.log(applicationContext, Logger.Level.ERROR, Logger.Category.NETWORK, Logger.Type.SYNC, "NetworkRequestWrapper", "execute", string);
                }
                requestParams.listener.onResultError(string, requestParams.requestData);
            }
        });
        apiRequest2.setDataFormatVersion(dataFormatVersion);
        apiRequest2.gzipEnabled = true;
        apiRequest2.syncSource = syncSource.name();
        apiRequest2.setShouldCache(false);
        apiRequest2.chunkNumber = 1;
        enqueueRequest(requestParams.context.getApplicationContext(), apiRequest2);
    }

    public static void enqueue(final Context context, final VolleyRequestBuilder volleyRequestBuilder) {
        enqueueRequest(context, volleyRequestBuilder.build(context.getApplicationContext()));
    }

    /**
     * When offline, the error listener runs at once on the calling thread, still inside the
     * synchronized block, instead of later from the queue.
     */
    private static void enqueueRequest(final Context context, final ApiRequest2 apiRequest2) {
        synchronized (NetworkRequestWrapper.enqueueLock) {
            if (NetworkUtils.isNetworkAvailable2(context)) {
                ImageRequestManager.getInstance(context).getRequestQueue().add(apiRequest2);
            }
            else {
                final VolleyError volleyError = new VolleyError();
                volleyError.initCause(new Throwable("No Internet Connection"));
                apiRequest2.getErrorListener().onErrorResponse(volleyError);
            }
        }
    }

    /**
     * Only one blocking request runs at a time across all threads. Returns null, after logging,
     * when offline or when the request fails with a VolleyError. Otherwise returns the request's
     * result cast to JSONObject.
     */
    public static JSONObject executeBlocking(final Context context, final VolleyRequestBuilder volleyRequestBuilder) {
        synchronized (NetworkRequestWrapper.blockingLock) {
            if (!NetworkUtils.isNetworkAvailable2(context)) {
                Logger.log(context, Logger.Level.ERROR, Logger.Category.NETWORK, Logger.Type.SYNC, "NetworkRequestWrapper", "executeBlocking", "No Internet Connection");
                return null;
            }
            try {
                return (JSONObject)ImageRequestManager.getInstance(context).executeRequest(volleyRequestBuilder.build(context)).result;
            }
            catch (VolleyError volleyError) {
                volleyError.printStackTrace();
                Logger.logThrowable(context, Logger.Level.ERROR, Logger.Category.NETWORK, "NetworkRequestWrapper", "executeBlocking", volleyError);
                return null;
            }
        }
    }

    /**
     * Prefers the error's message, then the raw response body decoded with the platform default
     * charset. Falls back to "Unknown Error" for a null error or one with neither.
     */
    public static String getErrorMessage(final VolleyError volleyError) {
        if (volleyError != null) {
            final String message = volleyError.getMessage();
            if (!TextUtils.isEmpty((CharSequence)message)) {
                return message;
            }
            if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                return new String(volleyError.networkResponse.data);
            }
        }
        return new String("Unknown Error");
    }

    /**
     * -1 stands for no HTTP response, as with a null error or a failure before any reply.
     */
    public static int getStatusCode(final VolleyError volleyError) {
        if (volleyError != null && volleyError.networkResponse != null) {
            return volleyError.networkResponse.statusCode;
        }
        return -1;
    }
}
