package com.lorvivel.command;

import com.android.volley.DefaultRetryPolicy;

public final class SilentTokensRequest extends ApiRequest<RequiredCodeBody>
{
	private RequiredCodeBody tokenRequest;

	public SilentTokensRequest(RequestParams params, RequiredCodeBody tokenRequest)
	{
		super(params.appendPath("api/v1.1/users/silent/tokens"));
		this.tokenRequest = tokenRequest;
	}

	/**
	 * A retry count of -1 makes Volley send the request only once. BaseResponseHandler reports any
	 * non-success status as error code 1.
	 */
	@Override
	protected final VolleyRequestBuilder buildRequest(Object tag)
	{
		VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(config.path, config.method);
		return builder.
				withTag(tag).
				withUserData(config.requestData).
				withBody(getBody(tokenRequest)).
				withSuccessListener(new BaseResponseHandler(config.listener, config.requestData)).
				withErrorListener(new SilentErrorListener(config.listener, config.requestData)).
				withRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)).
				build();
	}
}
