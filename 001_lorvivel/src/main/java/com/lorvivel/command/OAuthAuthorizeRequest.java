package com.lorvivel.command;

public final class OAuthAuthorizeRequest extends ApiRequest<AppRegistrationBody>
{
	private AppRegistrationBody authorizeRequest;
	
	public OAuthAuthorizeRequest(RequestParams params, AppRegistrationBody authorizeRequest)
	{
		super(params.appendPath("api/v1/oauth/authorize"));
		this.authorizeRequest = authorizeRequest;
	}

	/**
	 * No retry policy is set, so the builder's default applies. The registration body comes from
	 * getBody.
	 */
	@Override
	protected final VolleyRequestBuilder buildRequest(Object tag)
	{
		VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(config.path, config.method);
		return builder.
				withTag(tag).
				withUserData(config.requestData).
				withBody(getBody(authorizeRequest)).
				withSuccessListener(new StringResponseListener(config.listener, config.requestData)).
				withErrorListener(new BaseErrorListener(config.listener, config.requestData)).
				build();
	}
}
