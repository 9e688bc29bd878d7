package com.lorvivel.command;

public final class PhoneConfirmationRequest extends ApiRequest<OptionalCodeBody>
{
	private OptionalCodeBody confirmationRequest;
	
	public PhoneConfirmationRequest(RequestParams params, OptionalCodeBody confirmationRequest, String userId)
	{
		// String.format writes a null userId as the text "null", giving
		// "api/v1.1/users/null/phone_confirmations". Success requires status 200, 201 or 204.
		super(params.appendPath(String.format("api/v1.1/users/%s/phone_confirmations", userId)));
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
				withSuccessListener(new AccountResponseHandler(config.listener, config.requestData)).
				withErrorListener(new ApiErrorListener(config.listener, config.requestData)). 
				build();
	}
}
