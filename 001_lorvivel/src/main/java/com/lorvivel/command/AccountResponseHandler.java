package com.lorvivel.command;

/**
 * Parses the data from the Account API request
 */
public final class AccountResponseHandler extends BaseResponseHandler
{
	public AccountResponseHandler(RequestCallback requestListener, Object requestData)
	{
		super(requestListener, requestData);
	}
	
	/**
	 * Only 200, 201 and 204 count as success. Any other status gives a generic error with the
	 * request data.
	 */
	@Override
	public final void onResponse(Object response)
	{
		LoginResponse result = LoginResponse.parse(response);
		if(BaseResponseHandler.isSuccessStatus(result.getStatusCode()))
		{
			notifySuccess(result);
		}
		else
		{
			notifyError("Unexpected error");
		}
	}
}
