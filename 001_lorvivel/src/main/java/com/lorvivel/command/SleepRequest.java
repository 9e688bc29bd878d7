package com.lorvivel.command;

public final class SleepRequest extends TokenApiRequest
{
	/**
	 * Both dates ("yyyy-MM-dd") go into the query string, URL encoded.
	 */
	public SleepRequest(RequestParams params, String startDate, String endDate)
	{
		super(params.appendPath("v1/users/profile/sleep?start_date=" + urlEncode(startDate) + "&end_date=" + urlEncode(endDate)));
	}

	@Override
	protected final VolleyRequestBuilder buildRequest(Object tag)
	{
		VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(config.path, config.method);
		return builder.
				withTag(tag).
				withUserData(config.requestData).
				withPath(getAccessToken()).
				withSuccessListener(new SleepProfileResponseHandler(config.listener, config.requestData)).
				withErrorListener(new BaseErrorListener(config.listener, config.requestData)).
				build();
	}
}
