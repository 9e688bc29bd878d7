package com.lorvivel.command;

public final class PhoneConfirmationV1Request extends ApiRequest<AuthorizationTokenBody>
{
	private AuthorizationTokenBody confirmationRequest;
	
	public PhoneConfirmationV1Request(RequestParams params, AuthorizationTokenBody confirmationRequest, String userId)
	{
		// This is the v1 path with an authorization-token body. The response is parsed as login
		// data by AuthenticationResponseHandler.
		super(params.appendPath(String.format("api/v1/users/%s/phone_confirmations", userId)));
		this.confirmationRequest = confirmationRequest;
	}

	@Override
	protected final VolleyRequestBuilder buildRequest(Object tag)
	{
		VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(config.path, config.method);
		return builder.
				withTag(tag).
				withUserData(config.requestData).
				withBody(getBody(confirmationRequest)).
				withSuccessListener(new AuthenticationResponseHandler(config.listener, config.requestData)).
				withErrorListener(new ApiErrorListener(config.listener, config.requestData)). 
				build();
	}
}
