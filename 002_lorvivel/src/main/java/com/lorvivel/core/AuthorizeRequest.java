/*
 * Posts app registration credentials as JSON to api/v1/oauth/authorize with caching off; a reply
 * goes to StringResponseListener and a failure to BaseErrorListener.
 */
package com.lorvivel.core;

public class AuthorizeRequest extends ApiRequest<AppRegistrationPayload> {

    private AppRegistrationPayload credentials;

    public AuthorizeRequest(RequestParams params, AppRegistrationPayload credentials) {
        super(params.appendPath("api/v1/oauth/authorize"));
        this.credentials = credentials;
    }

    @Override
    protected LorvivelJsonRequest createRequest() {
        // toJsonBody calls toJson on the credentials, so they must be non-null here.
        LorvivelJsonRequest request = new LorvivelJsonRequest(params,
                toJsonBody(credentials),
                new StringResponseListener(params.listener, params.tag),
                new BaseErrorListener(params.listener, params.tag));
        request.setShouldCache(false);
        return request;
    }
}
