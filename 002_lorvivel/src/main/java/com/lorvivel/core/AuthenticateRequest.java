/*
 * Posts app registration credentials, serialized by the payload's toJson, to
 * api/v1/oauth/authenticate, with auth-specific success and failure listeners and caching off.
 */
package com.lorvivel.core;

import com.android.volley.DefaultRetryPolicy;

public class AuthenticateRequest extends ApiRequest<AppRegistrationPayload> {

    private AppRegistrationPayload credentials;

    public AuthenticateRequest(RequestParams params, AppRegistrationPayload credentials) {
        super(params.appendPath("api/v1/oauth/authenticate"));
        this.credentials = credentials;
    }

    @Override
    protected LorvivelJsonRequest createRequest() {
        LorvivelJsonRequest request = new LorvivelJsonRequest(params,
                toJsonBody(credentials),
                new AuthResponseListener(params.listener, params.tag),
                new AuthFailureListener(params.listener, params.tag));
        request.setShouldCache(false);
        // A retry limit of -1 means Volley gives up after the first failed attempt instead of
        // retrying; the timeout passed is 0.
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        return request;
    }
}
