/*
 * Handles Volley request errors by turning them into one message, which goes to
 * ResultCallback2.onResultError together with the request tag. Subclasses change the behaviour by
 * overriding parseErrorMessage, which reads the response body, and logError, which logs it. The
 * base parser always returns the generic error code 2 text.
 */
package com.lorvivel.core;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.standalonesdk.util.SDKUtils;

import java.io.UnsupportedEncodingException;

public class BaseErrorListener implements Response.ErrorListener {

    protected ResultCallback2 callback;
    protected Object requestTag;

    public BaseErrorListener(ResultCallback2 callback, Object requestTag) {
        this.callback = callback;
        this.requestTag = requestTag;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        String errorMsg = null;

        // When Volley supplies no network response there is no body to read, so the generic error
        // code 2 text is sent at once.
        if(error.networkResponse == null) {
            callback.onResultError(SDKUtils.errorCodeToString(2), requestTag);
            return;
        }

        if(error.networkResponse.data != null) {
            try {
                // The body is decoded as UTF-8 and then logged and parsed; a null or empty parse
                // result falls back to the code 2 text below.
                String strError = new String(error.networkResponse.data, "UTF-8");
                logError(strError);
                errorMsg = parseErrorMessage(strError);
            } catch(UnsupportedEncodingException e){
                e.printStackTrace();
            }
        }

        if(callback != null) {
            callback.onResultError(TextUtils.isEmpty(errorMsg)? SDKUtils.errorCodeToString(2) : errorMsg, requestTag);
        }
    }

    protected String parseErrorMessage(String ret) {
        return SDKUtils.errorCodeToString(2);
    }

    protected void logError(String strError) {
        Log.e(this.getClass().getSimpleName(), "onErrorResponse " + strError);
    }
}
