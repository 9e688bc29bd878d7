/*
 * Requests the user record at v1/users/@bearer with no body and the token chosen by
 * resolveAccessToken; UserDetailsResponseHandler parses the reply.
 */
package com.lorvivel.core;

public class UserDetailsRequest extends TokenApiRequest {

    public UserDetailsRequest(RequestParams params) {
        super(params.appendPath("v1/users/@bearer"));
    }

    @Override
    protected LorvivelJsonRequest createRequest() {
        return new LorvivelJsonRequest(params,
                resolveAccessToken(),
                null,
                new UserDetailsResponseHandler(params.listener, params.tag),
                new BaseErrorListener(params.listener, params.tag));
    }
}
