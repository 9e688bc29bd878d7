/*
 * Parses a login reply into one of three login states and the fields that go with it. parse reads
 * the "data" object and picks the state from the keys it holds: a phone confirmation token first,
 * then an identifying token, otherwise a normal login that fills the profile, the tokens,
 * human_errors and metadata. HumanErrors and Metadata each turn a nested JSON value into a list of
 * strings. A parse failure is printed, and the partly filled object is still returned.
 */
package com.lorvivel.command;

import com.lorvivel.android.object.LoginState;
import com.lorvivel.sdk.object.BaseResponseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LoginResponseData extends BaseResponseData {

	/**
	 * Stays NotDefined when data is null, when it has no "data" object, or when it is not JSON at
	 * all.
	 */
	public LoginState loginState = LoginState.NotDefined;

	public String lorvivelId;

	public String name;

	public String email;

	public String photo;

	public String createdAt;

	public String updatedAt;

	public String accessToken;

	public String phoneConfirmationToken;

	public String identifyingToken;

	public String phone;

	public boolean userActivated;

	public HumanErrors humanErrors;

	public Metadata metadata;

	private LoginResponseData(Object data) {
		super(data);
	}

	/**
	 * Never returns null. The raw data always goes to BaseResponseData, even when none of the
	 * fields below get read.
	 */
	public static LoginResponseData parse(Object data) {
		LoginResponseData loginResponse = new LoginResponseData(data);

		if (data != null) {
			try {
				JSONObject response = new JSONObject(data.toString());
				if (response.has("data")) {
					JSONObject responseData = response.optJSONObject("data");
					if (responseData != null) {
						// The checks run in order, so a reply holding both tokens is treated as
						// PhoneConfirmation and its identifyingToken is ignored.
						if (responseData.has("phoneConfirmationToken")) {
							// The state is set before getString, so if that read throws, the state
							// is kept while the token stays null.
							loginResponse.loginState = LoginState.PhoneConfirmation;
							loginResponse.phoneConfirmationToken = responseData.getString("phoneConfirmationToken");
						} else if (responseData.has("identifyingToken")) {
							loginResponse.loginState = LoginState.IdentifyPhone;
							loginResponse.identifyingToken = responseData.getString("identifyingToken");
							// phone is null both when the key is missing and when it holds JSON
							// null.
							loginResponse.phone = responseData.has("phone") && !responseData.isNull("phone") ? responseData.getString("phone") : null;
						} else {
							loginResponse.loginState = LoginState.Normal;
							// In the normal state, each missing string field becomes "" rather
							// than null.
							loginResponse.name = responseData.has("name") ? responseData.getString("name") : "";
							loginResponse.email = responseData.has("email") ? responseData.getString("email") : "";
							loginResponse.photo = responseData.has("photo") ? responseData.getString("photo") : "";

							loginResponse.accessToken = responseData.has("accessToken") ? responseData.getString("accessToken") : "";
							loginResponse.lorvivelId = responseData.has("lorvivelId") ? responseData.getString("lorvivelId") : "";
							loginResponse.createdAt = responseData.has("createdAt") ? responseData.getString("createdAt") : "";
							loginResponse.updatedAt = responseData.has("updatedAt") ? responseData.getString("updatedAt") : "";
							// human_errors and metadata stay null when absent. If human_errors is
							// present but not a JSON object, getJSONObject throws, and
							// userActivated and metadata keep their defaults.
							loginResponse.humanErrors = responseData.has("human_errors") ? HumanErrors.fromJson(responseData.getJSONObject("human_errors")) : null;
							// False when the key is absent.
							loginResponse.userActivated = responseData.has("userActivated") && responseData.getBoolean("userActivated");
							loginResponse.metadata = responseData.has("metadata") ? Metadata.fromJson(responseData.getJSONObject("metadata")) : null;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return loginResponse;
	}

	public static final class HumanErrors {
		public ArrayList<String> emails;

		public static HumanErrors fromJson(JSONObject object) {
			HumanErrors errors = new HumanErrors();
			// emails is never null: it starts empty and is only appended to. A missing email key
			// gives an empty list. A value that is not an array throws and leaves the list empty.
			// A bad element stops the loop with the earlier elements kept.
			errors.emails = new ArrayList<>();

			if (object != null) {
				try {
					JSONArray tempArray = object.has("email") ? object.getJSONArray("email") : new JSONArray();
					if (tempArray != null) {
						for (int i = 0; i < tempArray.length(); i++) {
							errors.emails.add(tempArray.getString(i));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return errors;
		}
	}

	public static final class Metadata {
		public ArrayList<String> communicationInterests;

		/**
		 * Takes any object whose toString is JSON text, so a JSONObject and a JSON string both
		 * work. The text is parsed again into a new JSONObject.
		 */
		public static Metadata fromJson(Object object) {
			Metadata metadata = new Metadata();

			// Never null. A missing or empty communicationInterests array leaves it empty.
			metadata.communicationInterests = new ArrayList<>();

			if (object != null) {
				try {
					JSONObject tempObject = new JSONObject(object.toString());
					JSONArray tempArray = tempObject.has("communicationInterests") ? tempObject.getJSONArray("communicationInterests") : null;
					if (tempArray != null) {
						if (tempArray.length() > 0) {
							for (int i = 0; i < tempArray.length(); i++) {
								metadata.communicationInterests.add(tempArray.getString(i));
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return metadata;
		}
	}
}
