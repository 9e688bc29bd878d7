/*
 * Requests capabilities from v1/capabilities with pageSize=100, no body, caching off and the token
 * from resolveAccessToken, passing replies to CapabilitiesResponseHandler.
 */
package com.lorvivel.core;

public class CapabilitiesRequest extends TokenApiRequest {
    public CapabilitiesRequest(RequestParams params) {
        super(params.appendPath("v1/capabilities?pageSize=100"));
    }

    @Override
    protected LorvivelJsonRequest createRequest() {
        LorvivelJsonRequest request = new LorvivelJsonRequest(params,
                resolveAccessToken(),
                null,
                new CapabilitiesResponseHandler(params.listener, params.tag),
                new BaseErrorListener(params.listener, params.tag));
        request.setShouldCache(false);
        return request;
    }
}
