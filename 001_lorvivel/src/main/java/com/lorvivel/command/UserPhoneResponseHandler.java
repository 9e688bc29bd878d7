package com.lorvivel.command;

import com.lorvivel.resources.user.UserPhone;

public final class UserPhoneResponseHandler extends BaseResponseHandler
{
	public UserPhoneResponseHandler(RequestCallback requestListener, Object requestData)
	{
		super(requestListener, requestData);
	}
	
	/**
	 * Forwards the user phone on 200, 201 or 204. Any other status reports a fixed error message.
	 */
	@Override
	public final void onResponse(Object response)
	{
		UserPhone result = UserPhone.fromJson(response);
		if(BaseResponseHandler.isSuccessStatus(result.getStatusCode()))
		{
			notifySuccess(result);
		}
		else
		{
			notifyError("Error fetching user phone");
		}
	}
}
