/*
 * Requests the bearer's situations from a given timestamp, with no body and the token chosen by
 * resolveAccessToken.
 */
package com.lorvivel.core;

public class SituationsRequest extends TokenApiRequest {

    public SituationsRequest(RequestParams params, TimestampedFlag timestampedFlag) {
        // For timestamp 42 with the flag enabled the query is ?timestamp=42&contextual=true; when
        // it is disabled the contextual part is left out.
        super(params.appendPath("v1/users/@bearer/situations?timestamp=" + (timestampedFlag.timestamp) + (timestampedFlag.enabled ? "&contextual=true" : "")));
    }

    @Override
    protected LorvivelJsonRequest createRequest() {
        return new LorvivelJsonRequest(params,
                resolveAccessToken(),
                null,
                new SituationResponseHandler(params.listener, params.tag),
                new BaseErrorListener(params.listener, params.tag));
    }
}
