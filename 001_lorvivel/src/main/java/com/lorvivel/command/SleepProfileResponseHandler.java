package com.lorvivel.command;

import com.lorvivel.resources.insights.SleepProfileData;

import org.json.JSONException;
import org.json.JSONObject;

public final class SleepProfileResponseHandler extends BaseResponseHandler
{
	public SleepProfileResponseHandler(RequestCallback requestListener, Object requestData)
	{
		super(requestListener, requestData);
	}
	
	/**
	 * Re-parses the text form of the response, so any response whose string is a JSON object is
	 * accepted. Malformed JSON reports a fixed message.
	 */
	@Override
	public final void onResponse(Object response)
	{
		try
		{
			SleepProfileData result = SleepProfileData.fromJson(new JSONObject(response.toString()));
			if(BaseResponseHandler.isSuccessStatus(result.getStatusCode()))
			{
				notifySuccess(result);
			}
			else
			{
				notifyError("Error fetching sleep profile");
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			notifyError("Error fetching sleep profile");
		}
	}
}
