/*
 * Sends a PhonePayload as JSON to api/v1/authentications with caching off. Replies go to
 * AuthenticationResponseHandler, which parses a LoginResponse, and failures go to
 * JsonErrorListener.
 */
package com.lorvivel.core;

public class AuthenticationRequest2 extends ApiRequest<PhonePayload> {

    private PhonePayload body;

    public AuthenticationRequest2(RequestParams params, PhonePayload body) {
        super(params.appendPath("api/v1/authentications"));
        this.body = body;
    }

    @Override
    protected LorvivelJsonRequest createRequest() {
        LorvivelJsonRequest request = new LorvivelJsonRequest(params,
                toJsonBody(body),
                new AuthenticationResponseHandler(params.listener, params.tag),
                new JsonErrorListener(params.listener, params.tag));
        request.setShouldCache(false);
        return request;
    }
}
