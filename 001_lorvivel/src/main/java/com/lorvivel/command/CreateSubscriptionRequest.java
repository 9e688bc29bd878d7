package com.lorvivel.command;

import com.lorvivel.sdk.object.SubscriptionRequest;
import com.lorvivel.standalonesdk.R;

public final class CreateSubscriptionRequest extends TokenApiRequest
{
	private final SubscriptionRequest subscriptionRequest;
	
	public CreateSubscriptionRequest(RequestParams params, SubscriptionRequest subscriptionRequest)
	{
		super(params.appendPath("v1/subscriptions"));
		this.subscriptionRequest = subscriptionRequest;
	}

	/**
	 * The body is set from subscriptionRequest directly, because the inherited getBody always
	 * returns null. The "identifier exists" text is read from resources at build time.
	 */
	@Override
	protected final VolleyRequestBuilder buildRequest(Object tag)
	{
		VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(config.path, config.method);
		return builder.
				withTag(tag).
				withUserData(config.requestData).
				withPath(getAccessToken()).
				withBody(subscriptionRequest.toJson()). 
				withSuccessListener(new SubscriptionResponseHandler(config.listener, config.requestData)).
				withErrorListener(new AlreadySubscribedErrorListener(config.listener, config.requestData, config.context.getString(R.string.lorvivel_sdk_subscriptions_identifier_exists))).
				build();
	}
}
