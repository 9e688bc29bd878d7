/*
 * Requests the phone record at v1/users/@bearer/phone with no body and the token chosen by
 * resolveAccessToken; UserPhoneResponseHandler parses the reply.
 */
package com.lorvivel.core;

public class UserPhoneRequest extends TokenApiRequest {

    public UserPhoneRequest(RequestParams params) {
        super(params.appendPath("v1/users/@bearer/phone"));
    }

    @Override
    protected LorvivelJsonRequest createRequest() {
        return new LorvivelJsonRequest(params,
                resolveAccessToken(),
                null,
                new UserPhoneResponseHandler(params.listener, params.tag),
                new BaseErrorListener(params.listener, params.tag));
    }
}
