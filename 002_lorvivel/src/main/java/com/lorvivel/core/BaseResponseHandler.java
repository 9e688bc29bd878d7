/*
 * Base Volley success listener: it turns a raw reply into BaseResponseData and forwards either
 * that data or an error string, each with the request's tag, to a ResultCallback2. Subclasses
 * override onResponse to parse their own type and reuse the notify helpers and isSuccessCode.
 */
package com.lorvivel.core;

import com.android.volley.Response;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.standalonesdk.util.SDKUtils;

public class BaseResponseHandler implements Response.Listener {

    protected ResultCallback2 listener;
    protected Object tag;

    public BaseResponseHandler(ResultCallback2 listener, Object tag) {
        this.listener = listener;
        this.tag = tag;
    }

    protected void notifyError(String error) {
        // A null listener makes every notify call do nothing.
        if (listener == null) {
            return;
        }
        listener.onResultError(error, tag);
    }

    /**
     * Sends the tag passed in, which shadows the field, instead of the stored one.
     */
    protected void notifyErrorWithTag(String error, Object tag) {
        if (listener == null) {
            return;
        }
        listener.onResultError(error, tag);
    }

    protected void notifySuccess(BaseResponseData result) {
        if (listener == null) {
            return;
        }
        listener.onResultSuccess(result, tag);
    }

    @Override
    public void onResponse(Object response) {
        // Any exception while wrapping and any status outside isSuccessCode both fall through to
        // the error-code-1 message.
        try {
            BaseResponseData processedResponse = new BaseResponseData(response);
            if (isSuccessCode(processedResponse.getStatusCode())) {
                notifySuccess(processedResponse);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyError(SDKUtils.errorCodeToString(1));
    }

    public boolean isSuccessCode(int statusCode) {
        // For example 204 passes, while 202 or 404 fail.
        return statusCode == 200 || statusCode == 201 || statusCode == 204;
    }
}
