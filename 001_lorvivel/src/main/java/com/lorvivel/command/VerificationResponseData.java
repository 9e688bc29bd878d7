/*
 * Reads a verification reply into an optional code, the user's lorvivel id and a token pair, and
 * returns the object even when parsing fails partway.
 */
package com.lorvivel.command;

import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONObject;

public final class VerificationResponseData extends BaseResponseData {

	private VerificationResponseData(Object data) {
		super(data);
	}

	public String code;
	public String userLorvivelId;
	public String token;
	public String sdkToken;

	public static VerificationResponseData parse(Object data) {
		VerificationResponseData verificationResponse = new VerificationResponseData(data);

		if (data != null) {
			try {
				JSONObject response = new JSONObject(data.toString());
				// data and data.user are required. If either is missing, getJSONObject throws, the
				// catch prints it, and the fields not yet read stay null. code is read before
				// user, so it may already be set.
				JSONObject newResponseData = response.getJSONObject("data");

				if (newResponseData.has("code")) {
					verificationResponse.code = newResponseData.getString("code");
				}

				JSONObject user = newResponseData.getJSONObject("user");
				// optString gives "" when lorvivelId is absent.
				verificationResponse.userLorvivelId = user.optString("lorvivelId");

				// The tokens are stored only as a pair. If either key is missing, both stay null.
				if (newResponseData.has("token") && newResponseData.has("sdkToken")) {
					verificationResponse.token = newResponseData.getString("token");
					verificationResponse.sdkToken = newResponseData.getString("sdkToken");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return verificationResponse;
	}
}
