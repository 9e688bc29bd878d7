/*
 * Parses a login reply and classifies it into one LoginState, filling only the fields that belong
 * to that state. parse reads the "data" object, and phoneConfirmationToken takes precedence over
 * identifyingToken. A reply with neither token is a Normal login carrying profile fields, human
 * errors and metadata. The nested HumanErrors and Metadata parsers always return non-null lists. A
 * JSONException is printed, and the partly filled object is still returned.
 */
package com.lorvivel.networkproxy.data.response;

import com.lorvivel.android.object.LoginState;
import com.lorvivel.sdk.object.BaseResponseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse extends BaseResponseData {

	public String name;
	public String email;
	public String photo;
	public String lorvivelId;
	public String createdAt;
	public String updatedAt;
	public String accessToken;
	public HumanErrors humanErrors;
	public Metadata metadata;
	public boolean userActivated;
	
	public String phoneConfirmationToken;
	public String identifyingToken;
	public String phone;
	/**
	 * Stays NotDefined when resp is null, has no "data" key, or its "data" is not an object.
	 */
	public LoginState loginState = LoginState.NotDefined;
	
	public static class Metadata {
		public ArrayList<String> communicationInterests;
		
		/**
		 * Re-parses respData.toString(), so a JSONObject or JSON text both work;
		 * communicationInterests is never null and is empty when the key is absent.
		 */
		public static Metadata parse(Object respData) {
			Metadata md = new Metadata();
			md.communicationInterests = new ArrayList<String>();
			if (respData != null) {
				try {
					JSONObject json = new JSONObject(respData.toString());
					
					JSONArray arr = json.has("communicationInterests") ? json.getJSONArray("communicationInterests") : null;
					if (arr != null && arr.length() > 0) {
						for (int i=0; i<arr.length(); i++) {
							md.communicationInterests.add( arr.getString(i));
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return md;
		}
	}
	
	public static class HumanErrors {
		
		public ArrayList<String> emails;
		
		/**
		 * Reads the "email" array; when it is absent an empty array is used, so emails ends up
		 * empty rather than null.
		 */
		public static HumanErrors parse(JSONObject err) {
			HumanErrors he = new HumanErrors();
			he.emails = new ArrayList<String>();
			
			if (err != null) {
				try {
					JSONArray emails = err.has("email") ? err.getJSONArray("email") : new JSONArray();
					if (emails != null) {
						for (int i=0; i<emails.length(); i++) {
							he.emails.add(emails.getString(i));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			
			return he;
		}
	}
	
	public LoginResponse(Object resp) {
		super(resp);
	}
	
	public static LoginResponse parse(Object resp) {
		LoginResponse lr = new LoginResponse(resp);
		
		try {
			if (resp != null) {
				JSONObject respJson = new JSONObject(resp.toString());
				
				if (!respJson.has("data"))
					return lr;
				
				JSONObject dataJson = respJson.optJSONObject("data");
				if (dataJson!=null){
					
					// Order decides the state: a reply holding both tokens becomes
					// PhoneConfirmation, and its identifyingToken is ignored.
					if (dataJson.has("phoneConfirmationToken")){
						lr.loginState = LoginState.PhoneConfirmation;
						lr.phoneConfirmationToken = dataJson.getString("phoneConfirmationToken");
					}else if (dataJson.has("identifyingToken")) {
						lr.loginState = LoginState.IdentifyPhone;
						lr.identifyingToken = dataJson.getString("identifyingToken");
						// Both an absent "phone" and an explicit JSON null give null.
						lr.phone = dataJson.has("phone") && !dataJson.isNull("phone") ? dataJson.getString("phone") : null;
					}else{
						lr.loginState = LoginState.Normal;
						// In the Normal state, each string field defaults to "" when its key is
						// absent.
						lr.name = dataJson.has("name") ? dataJson.getString("name") : "";
						lr.email = dataJson.has("email") ? dataJson.getString("email") : "";
						lr.photo = dataJson.has("photo") ? dataJson.getString("photo") : "";
						lr.accessToken = dataJson.has("accessToken") ? dataJson.getString("accessToken") : "";
						lr.lorvivelId = dataJson.has("lorvivelId") ? dataJson.getString("lorvivelId") : "";
						lr.createdAt = dataJson.has("createdAt") ? dataJson.getString("createdAt") : "";
						lr.updatedAt = dataJson.has("updatedAt") ? dataJson.getString("updatedAt") : "";
						
						// humanErrors and metadata are null when their keys are absent, unlike the
						// string fields; userActivated defaults to false.
						lr.humanErrors = dataJson.has("human_errors") ? HumanErrors.parse(dataJson.getJSONObject("human_errors")) : null;
						lr.userActivated = dataJson.has("userActivated") ? dataJson.getBoolean("userActivated") : false;
						lr.metadata = dataJson.has("metadata") ? Metadata.parse(dataJson.getJSONObject("metadata")) : null;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return lr;
	}
	
}
