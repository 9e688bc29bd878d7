/*
 * Holds a list of AppSubscription next to the raw data. This class never fills subscriptions, so
 * it stays null until a caller assigns it.
 */
package com.lorvivel.command;

import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.sdk.object.BaseResponseData;

import java.util.List;

public final class SubscriptionsResponseData extends BaseResponseData {
	public List<AppSubscription> subscriptions;

	public SubscriptionsResponseData(Object data) {
		super(data);
	}
}
