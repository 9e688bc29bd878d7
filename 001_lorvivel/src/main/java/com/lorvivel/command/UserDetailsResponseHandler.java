package com.lorvivel.command;

import com.lorvivel.resources.user.UserDetails;

public final class UserDetailsResponseHandler extends BaseResponseHandler
{
	public UserDetailsResponseHandler(RequestCallback requestListener, Object requestData)
	{
		super(requestListener, requestData);
	}
	
	/**
	 * Forwards user details on 200, 201 or 204. Any other status reports a fixed error message.
	 */
	@Override
	public final void onResponse(Object response)
	{
		UserDetails result = UserDetails.fromJson(response);
		if(BaseResponseHandler.isSuccessStatus(result.getStatusCode()))
		{
			notifySuccess(result);
		}
		else
		{
			notifyError("Error fetching user details");
		}
	}
}
