/*
 * Receives either an error string or parsed response data, each with the request's tag.
 */
package com.lorvivel.core;

import com.lorvivel.sdk.object.BaseResponseData;

public interface ResultCallback2 {
    void onResultError(String error, Object tag);
    void onResultSuccess(BaseResponseData result, Object tag);
}
