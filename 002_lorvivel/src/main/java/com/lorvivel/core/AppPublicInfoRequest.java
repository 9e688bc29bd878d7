/*
 * Requests the public record of the application whose id is appended to api/applications/, with no
 * body, caching off and replies passed to PermissionsResponseListener.
 */
package com.lorvivel.core;

public class AppPublicInfoRequest extends TokenApiRequest {

    public AppPublicInfoRequest(RequestParams params, String appId) {
        super(params.appendPath("api/applications/" + appId + "/public"));
    }

    @Override
    protected LorvivelJsonRequest createRequest() {
        LorvivelJsonRequest request = new LorvivelJsonRequest(params,
                null,
                new PermissionsResponseListener(params.listener, params.tag),
                new BaseErrorListener(params.listener, params.tag));
        request.setShouldCache(false);
        return request;
    }
}
