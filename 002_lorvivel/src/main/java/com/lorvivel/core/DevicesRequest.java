/*
 * Requests the device list from v1/devices with the token chosen by resolveAccessToken and caching
 * off; DevicesResponseHandler turns the reply into DevicesResponseData.
 */
package com.lorvivel.core;

public class DevicesRequest extends TokenApiRequest {
    public DevicesRequest(RequestParams params) {
        super(params.appendPath("v1/devices"));
    }

    @Override
    protected LorvivelJsonRequest createRequest() {
        LorvivelJsonRequest request = new LorvivelJsonRequest(params,
                resolveAccessToken(),
                null,
                new DevicesResponseHandler(params.listener, params.tag),
                new BaseErrorListener(params.listener, params.tag));
        request.setShouldCache(false);
        return request;
    }
}
