package com.lorvivel.command;

import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.standalonesdk.util.SDKUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the data from the Subscriptions API request
 */
public final class SubscriptionListResponseHandler extends BaseResponseHandler
{
	/**
	 * Copied onto every subscription parsed from the list.
	 */
	private String appId;
	
	public SubscriptionListResponseHandler(RequestCallback requestListener, Object requestData, String appId)
	{
		super(requestListener, requestData);
		this.appId = appId;
	}
	
	@Override
	public final void onResponse(Object response)
	{
		try
		{
			JSONObject jsonObject = new JSONObject(response.toString());
			JSONArray itemsArray = jsonObject.optJSONArray("items");
			List<AppSubscription> subList = new ArrayList<>();
			
			// A response without "items" still succeeds, with an empty subscription list.
			if(itemsArray != null)
			{
				for(int i = 0; i < itemsArray.length(); i++)
				{
					// optJSONObject yields null for entries that are not objects, and that null is
					// passed on as is.
					AppSubscription singleSub = new AppSubscription(appId, itemsArray.optJSONObject(i));
					subList.add(singleSub);
				}
			}
			
			// Base fields come from the raw response. The parsed list is attached afterwards.
			SubscriptionsResponseData result = new SubscriptionsResponseData(response);
			result.subscriptions = subList;
			notifySuccess(result);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			notifyError(SDKUtils.errorCodeToString(1));
		}
	}
}
