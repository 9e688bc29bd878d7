/*
 * Sends a NodeSubscriptionPayload as JSON to api/v1/users with caching off;
 * AuthenticationResponseHandler parses the reply as a LoginResponse and failures go to
 * JsonErrorListener.
 */
package com.lorvivel.core;

public class UserUpdateRequest extends ApiRequest<NodeSubscriptionPayload> {

    private NodeSubscriptionPayload body;

    public UserUpdateRequest(RequestParams params, NodeSubscriptionPayload body) {
        super(params.appendPath("api/v1/users"));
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
