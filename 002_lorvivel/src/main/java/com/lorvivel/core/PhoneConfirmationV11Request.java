/*
 * Posts a CodePayload to the v1.1 phone confirmation path for the given user with caching off;
 * replies are parsed as a TokenResponse by UsersResponseHandler and failures go to
 * JsonErrorListener.
 */
package com.lorvivel.core;

public class PhoneConfirmationV11Request extends ApiRequest<CodePayload> {
    private CodePayload body;

    public PhoneConfirmationV11Request(RequestParams params, CodePayload body, String userId) {
        super(params.appendPath(String.format("api/v1.1/users/%s/phone_confirmations", userId)));
        this.body = body;
    }

    @Override
    protected LorvivelJsonRequest createRequest() {
        LorvivelJsonRequest request = new LorvivelJsonRequest(params,
                toJsonBody(body),
                new UsersResponseHandler(params.listener, params.tag),
                new JsonErrorListener(params.listener, params.tag));
        request.setShouldCache(false);
        return request;
    }
}
