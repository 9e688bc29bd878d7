/*
 * Posts a UserAuthorizationPayload to api/v1.1/users with caching off; a success reply is parsed
 * as a TokenResponse and failures go to AuthFailureListener.
 */
package com.lorvivel.core;

import com.android.volley.DefaultRetryPolicy;

public class UsersRequest extends ApiRequest<UserAuthorizationPayload> {

    private UserAuthorizationPayload body;

    public UsersRequest(RequestParams params, UserAuthorizationPayload body) {
        super(params.appendPath("api/v1.1/users"));
        this.body = body;
    }

    @Override
    protected LorvivelJsonRequest createRequest() {
        LorvivelJsonRequest request = new LorvivelJsonRequest(params,
                toJsonBody(body),
                new UsersResponseHandler(params.listener, params.tag),
                new AuthFailureListener(params.listener, params.tag));
        request.setShouldCache(false);
        // As in AuthenticateRequest, the -1 retry limit stops Volley from retrying a failed
        // attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        return request;
    }
}
