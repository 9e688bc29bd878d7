/*
 * Holds a list of app subscriptions for a response. The constructor only hands the raw reply to
 * the base class, so the list stays null until setSubscriptions is called.
 */
package com.lorvivel.networkproxy.data.response;

import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.sdk.object.BaseResponseData;

import java.util.ArrayList;

public class SubscriptionsResponse extends BaseResponseData {

	private ArrayList<AppSubscription> subscriptions;
	
	public SubscriptionsResponse(Object resp) {
		super(resp);
	}
	
	public void setSubscriptions(ArrayList<AppSubscription> value) {
		subscriptions = value;
	}
	
	public ArrayList<AppSubscription> getSubscriptions(){
		return this.subscriptions;
	}
}
