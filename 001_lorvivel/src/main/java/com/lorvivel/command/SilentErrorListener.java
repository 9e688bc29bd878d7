package com.lorvivel.command;

/**
 * Reports API errors the same way as ApiErrorListener and overrides only the logResponse hook that
 * BaseErrorListener calls before parsing.
 */
public final class SilentErrorListener extends ApiErrorListener {

	public SilentErrorListener(RequestCallback callback, Object requestData) {
		super(callback, requestData);
	}

	@Override
	protected void logResponse(String rawMessage) {
		getClass().getSimpleName();
	}
}
