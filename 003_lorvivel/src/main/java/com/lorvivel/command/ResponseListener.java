package com.lorvivel.command;

import com.lorvivel.sdk.object.BaseResponseData;

/**
 * Receives the outcome of a request: the parsed response, or an error text, each with the caller's
 * own argument handed back.
 */
public interface ResponseListener extends RequestCallback {
    void onResultSuccess(BaseResponseData response, Object arg);

    void onResultError(String error, Object arg);
}
