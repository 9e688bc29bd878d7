package com.lorvivel.command;

public final class SituationsRequest extends TokenApiRequest
{
	/**
	 * The timestamp (seconds) goes into the query string; a set timestamp also asks for the
	 * contextual situation, e.g. "?timestamp=1500&contextual=true".
	 */
	public SituationsRequest(RequestParams params, TimestampValue timestampValue)
	{
		super(params.appendPath("v1/users/@bearer/situations?timestamp=" + timestampValue.timestamp + (timestampValue.timestampSet ? "&contextual=true" : "")));
	}

	@Override
	protected final VolleyRequestBuilder buildRequest(Object tag)
	{
		VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(config.path, config.method);
		return builder.
				withTag(tag).
				withUserData(config.requestData).
				withPath(getAccessToken()).
				withSuccessListener(new SituationResponseHandler(config.listener, config.requestData)).
				withErrorListener(new BaseErrorListener(config.listener, config.requestData)).
				build();
	}
}
