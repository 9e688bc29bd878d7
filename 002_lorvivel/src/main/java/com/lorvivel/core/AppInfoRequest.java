/*
 * Fetches the current application record from api/applications/current and passes the reply to
 * AuthorizedAppResponseHandler.
 */
package com.lorvivel.core;

public class AppInfoRequest extends TokenApiRequest {
    private String token;

    public AppInfoRequest(RequestParams params, String token) {
        super(params.appendPath("api/applications/current"));
        this.token = token;
    }

    @Override
    protected LorvivelJsonRequest createRequest() {
        // Sends the token given to the constructor as is, not the one resolveAccessToken would
        // pick, together with the method and URL from params.
        LorvivelJsonRequest request = new LorvivelJsonRequest(PreferencesManager.getInstance(params.context),
                params.method,
                params.url,
                null,
                token,
                new AuthorizedAppResponseHandler(params.listener, params.tag),
                new BaseErrorListener(params.listener, params.tag));
        request.setShouldCache(false);
        return request;
    }
}
