/*
 * An ApiErrorListener variant that keeps the subscription text it expects and overrides the
 * logResponse hook, where it checks whether the raw error body contains that text. Error parsing
 * and the callback come from the parent classes.
 */
package com.lorvivel.command;

public final class AlreadySubscribedErrorListener extends ApiErrorListener {

	private String expectedSubscription;

	public AlreadySubscribedErrorListener(RequestCallback callback, Object requestData, String expectedSubscription) {
		super(callback, requestData);
		this.expectedSubscription = expectedSubscription;
	}

	@Override
	protected void logResponse(String rawResponse) {
		if (rawResponse.contains(expectedSubscription)) {
			getClass().getSimpleName();
			new StringBuilder("Warning - Subscriptions already set : ").append(expectedSubscription);
		} else {
			getClass().getSimpleName();
		}
	}
}
