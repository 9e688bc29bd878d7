/*
 * Requests the sleep profile between two dates, each URL-encoded into its query parameter (a space
 * becomes +), with the token chosen by resolveAccessToken and no body.
 */
package com.lorvivel.core;

public class SleepProfileRequest extends TokenApiRequest {

    public SleepProfileRequest(RequestParams params, String start, String end) {
        super(params.appendPath("v1/users/profile/sleep?start_date=" + urlEncode(start) + "&end_date=" + urlEncode(end)));
    }

    @Override
    protected LorvivelJsonRequest createRequest() {
        return new LorvivelJsonRequest(params,
                resolveAccessToken(),
                null,
                new SleepProfileResponseHandler(params.listener, params.tag),
                new BaseErrorListener(params.listener, params.tag));
    }
}
