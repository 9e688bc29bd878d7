package com.lorvivel.command;

import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.standalonesdk.util.SDKUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the data from the Subscriptions API request
 */
public final class SubscriptionResponseHandler extends BaseResponseHandler
{
	public SubscriptionResponseHandler(RequestCallback requestListener, Object requestData)
	{
		super(requestListener, requestData);
	}
	
	/**
	 * Builds the subscription from the "data" object. optJSONObject gives null when that key is
	 * missing. Only JSON parse errors are caught, and they become error code 1.
	 */
	@Override
	public final void onResponse(Object response)
	{
		try
		{
			JSONObject jsonObject = new JSONObject(response.toString());
			JSONObject dataObject = jsonObject.optJSONObject("data");
			
			notifySuccess(new AppSubscription(dataObject));
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			notifyError(SDKUtils.errorCodeToString(1));
		}
	}
}
