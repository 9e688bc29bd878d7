/*
 * Sends an authorized request to the v1/access_tokens path with no body, using the token chosen by
 * resolveAccessToken, and hands replies to the base response and error listeners.
 */
package com.lorvivel.core;

public class AccessTokenRequest extends TokenApiRequest {

    public AccessTokenRequest(RequestParams params) {
        super(params.appendPath("v1/access_tokens"));
    }

    @Override
    protected LorvivelJsonRequest createRequest() {
        LorvivelJsonRequest request = new LorvivelJsonRequest(params,
                resolveAccessToken(),
                null,
                new BaseResponseHandler(params.listener, params.tag),
                new BaseErrorListener(params.listener, params.tag));
        request.setShouldCache(false);
        return request;
    }
}
