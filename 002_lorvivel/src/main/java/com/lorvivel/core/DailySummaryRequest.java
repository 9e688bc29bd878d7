/*
 * Requests the daily summary for one date, URL-encoding the date into the query string, with the
 * token chosen by resolveAccessToken and no body.
 */
package com.lorvivel.core;

public class DailySummaryRequest extends TokenApiRequest {
    public DailySummaryRequest(RequestParams params, String date) {
        super(params.appendPath("v1/users/profile/daily_summary?date=" + urlEncode(date)));
    }

    @Override
    protected LorvivelJsonRequest createRequest() {
        return new LorvivelJsonRequest(params, resolveAccessToken(), null, new DailySummaryResponseHandler(params.listener, params.tag), new BaseErrorListener(params.listener, params.tag));
    }
}
