/*
 * Turns a JSON error body into a readable message for BaseErrorListener. BaseErrorListener calls
 * parseErrorMessage after logResponse and puts its generic message in place of a null or empty
 * result.
 */
package com.lorvivel.command;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiErrorListener extends BaseErrorListener {

	public ApiErrorListener(RequestCallback callback, Object requestData) {
		super(callback, requestData);
	}

	/**
	 * Declared final, so every subclass, including the silent and already-subscribed listeners,
	 * shares this parsing. An empty body, text that is not JSON, or a missing or empty errors
	 * array returns null.
	 */
	@Override
	protected final String parseErrorMessage(String rawResponse) {
		String errorMessage = null;

		if (!TextUtils.isEmpty(rawResponse)) {
			try {
				JSONObject jsonObject = new JSONObject(rawResponse);
				JSONArray errorsArray = jsonObject.optJSONArray("errors");
				if (errorsArray != null && errorsArray.length() > 0) {
					JSONObject errorObject = errorsArray.getJSONObject(0);
					String field = errorObject.optString("fieldName");
					String message = errorObject.optString("message");
					// Only the first element of errors is read. Example:
					// {"errors":[{"fieldName":"email","message":"is taken"}]} gives "email is
					// taken". Without fieldName, optString gives "" and trim turns " is taken"
					// into "is taken".
					errorMessage = (field + " " + message).trim();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return errorMessage;
	}
}
