package com.lorvivel.command;

public final class DailySummaryRequest extends TokenApiRequest
{
	/**
	 * The date goes into the query string, so it is URL encoded first. For example, "a b" becomes
	 * "a+b".
	 */
	public DailySummaryRequest(RequestParams params, String dateString)
	{
		super(params.appendPath("v1/users/profile/daily_summary?date=" + urlEncode(dateString)));
	}

	@Override
	protected final VolleyRequestBuilder buildRequest(Object tag)
	{
		VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(config.path, config.method);
		return builder.
				withTag(tag).
				withUserData(config.requestData).
				withPath(getAccessToken()).
				withSuccessListener(new DailySummaryResponseHandler(config.listener, config.requestData)).
				withErrorListener(new BaseErrorListener(config.listener, config.requestData)).
				build();
	}
}
