package com.lorvivel.command;

/**
 * Parses the data from the Authentications API request
 */
public final class AuthenticationResponseHandler extends BaseResponseHandler
{
	public AuthenticationResponseHandler(RequestCallback requestListener, Object requestData)
	{
		super(requestListener, requestData);
	}
	
	/**
	 * Forwards the parsed login data when the status is 200, 201 or 204.
	 */
	@Override
	public final void onResponse(Object response)
	{
		LoginResponseData result = LoginResponseData.parse(response);
		
		if(BaseResponseHandler.isSuccessStatus(result.getStatusCode()))
		{
			notifySuccess(result);
		}
	}
}
