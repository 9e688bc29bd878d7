/*
 * Posts an AuthCodePayload to api/v1/users/<userId>/phone_confirmations with caching off;
 * String.format inserts the id, so a null id becomes the text null. Replies are parsed by
 * AuthenticationResponseHandler.
 */
package com.lorvivel.core;

public class PhoneConfirmationRequest extends ApiRequest<AuthCodePayload> {

    private AuthCodePayload body;

    public PhoneConfirmationRequest(RequestParams params, AuthCodePayload body, String userId) {
        super(params.appendPath(String.format("api/v1/users/%s/phone_confirmations", userId)));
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
