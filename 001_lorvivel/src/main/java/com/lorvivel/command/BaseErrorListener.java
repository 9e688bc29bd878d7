/*
 * A Volley error listener that turns a failed request into one callback.onResultError call,
 * carrying a message and the requestData given at construction. When the error has a body, it is
 * decoded as UTF-8 and passed first to logResponse and then to parseErrorMessage, two hooks that
 * subclasses override. A null or empty parse result becomes SDKUtils.errorCodeToString(2).
 */
package com.lorvivel.command;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.standalonesdk.util.SDKUtils;

import java.io.UnsupportedEncodingException;

public class BaseErrorListener implements Response.ErrorListener {
	protected Object requestData;

	protected RequestCallback callback;

	public BaseErrorListener(RequestCallback callback, Object requestData) {
		this.callback = callback;
		this.requestData = requestData;
	}

	@Override
	public void onErrorResponse(VolleyError volleyError) {
		String errorMessage = null;

		// With no network response there is no body to decode, so the generic message is sent
		// straight away.
		if (volleyError.networkResponse == null) {
			errorMessage = SDKUtils.errorCodeToString(2);
			callback.onResultError(errorMessage, requestData);
		} else {
			if (volleyError.networkResponse.data != null) {
				try {
					String rawResponse = new String(volleyError.networkResponse.data, "UTF-8");
					logResponse(rawResponse);
					errorMessage = parseErrorMessage(rawResponse);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if (callback != null) {
				errorMessage = TextUtils.isEmpty(errorMessage) ? SDKUtils.errorCodeToString(2) : errorMessage;
				callback.onResultError(errorMessage, requestData);
			}
		}
	}

	/**
	 * The default hook ignores the body and never returns an empty string, so without an override
	 * the callback always gets the generic message.
	 */
	protected String parseErrorMessage(String rawResponse) {
		return SDKUtils.errorCodeToString(2);
	}

	protected void logResponse(String rawResponse) {
		getClass().getSimpleName();
	}

}
