package com.lorvivel.command;

import com.android.volley.DefaultRetryPolicy;

public final class OAuthAuthenticateRequest extends ApiRequest<AppRegistrationBody>
{
	private AppRegistrationBody authRequest;
	
	public OAuthAuthenticateRequest(RequestParams params, AppRegistrationBody authRequest)
	{
		super(params.appendPath("api/v1/oauth/authenticate"));
		this.authRequest = authRequest;
	}

	/**
	 * A retry count of -1 makes Volley send the request only once, never retrying. Errors go to
	 * the silent listener.
	 */
	@Override
	protected final VolleyRequestBuilder buildRequest(Object tag)
	{
		VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(config.path, config.method);
		return builder.
				withTag(tag).
				withUserData(config.requestData).
				withBody(getBody(authRequest)).
				withSuccessListener(new SubscriptionResponseListener(config.listener, config.requestData)).
				withErrorListener(new SilentErrorListener(config.listener, config.requestData)).
				withRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)).
				build();
	}
}
