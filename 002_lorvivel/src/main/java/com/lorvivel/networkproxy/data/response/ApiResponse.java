/*
 * Turns a server reply, which is any object whose toString is JSON, into status fields, token data
 * and a list of errors. parse reads the top-level fields, hands the whole reply to
 * TokenData.parseTokenData and each element of "errors" to ApiError.parse. None of these parsers
 * throws. A JSONException is printed, and the object comes back with only the fields read before
 * the failure.
 */
package com.lorvivel.networkproxy.data.response;

import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.core.RequestPayload;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse extends BaseResponseData {

	
	/**
	 * Set to -1 by parse when "status_code" is absent.
	 */
	protected int statusCode;
	public String status;
	public long timestamp;
	public TokenData data;
	public ArrayList<ApiError> errors;

	public  static class ApiError {
		public ArrayList<Permission> missingPermissions;
		
		private String code;

		/**
		 * @return the code
		 */
		public String getCode() {
			return code;
		}
		
		/**
		 * A null input gives an error whose code, message and missingPermissions are all null.
		 * Otherwise code is "" when absent, message is "" through optString, and
		 * missingPermissions is an empty list when the key is absent.
		 */
		public static ApiError parse(JSONObject errJson)  {
			ApiError error = new ApiError();
			if (errJson != null) {
				try {
					error.code = errJson.has("code") ? errJson.getString("code") : "";
					error.message = errJson.optString("message");
					JSONArray errors = errJson.has("missingPermissions") ?
								errJson.getJSONArray("missingPermissions") : null;
					
					error.missingPermissions = new ArrayList<Permission>();
					if (errors != null && errors.length() > 0) {
						for (int i=0; i<errors.length(); i++) {
							error.missingPermissions.add(Permission.fromJson(errors.getJSONObject(i)));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			return error;
		}

		// The error's text, as the server sends it under "message".
		private String message;

		public String getMessage() {
			return message;
		}
	}
	
	public ApiResponse(Object resp) {
		super(resp);
	}
	
	public static class TokenData extends RequestPayload {

		/**
		 * @return the token
		 */
		public String getToken() {
			return token;
		}
		
		/**
		 * @return the SDK token
		 */
		public String getSdkToken() {
			return sdkToken;
		}

		private String token;
		
		private String sdkToken;

		private ArrayList<Permission> permissions;

		@Override
		public JSONObject toJson() {
			return null;
		}
		
		/**
		 * Re-parses resp.toString(), so a JSONObject or JSON text both work. A missing "data"
		 * object throws and leaves all three fields null. A missing "permissions" array keeps
		 * token and sdkToken set and leaves permissions empty.
		 */
		public  static TokenData parseTokenData(Object resp) {
			TokenData t = new TokenData();
			if (resp != null) {
				try {
					JSONObject respJson = new JSONObject(resp.toString());
					respJson = respJson.getJSONObject("data");
					t.token = respJson.has("token") ? respJson.getString("token") : "";
					
					t.sdkToken = respJson.optString("sdkToken");
					
					t.permissions = new ArrayList<Permission>();
					JSONArray arr = respJson.getJSONArray("permissions");
					for (int i=0; i<arr.length(); i++) {
						t.permissions.add(Permission.fromJson(arr.getJSONObject(i)));
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
				
			return t;
		}
	}
	
	public static ApiResponse parse(Object resp) {
		ApiResponse sr = new ApiResponse(resp);
		
		if (resp != null) {
			try {
				JSONObject respJson = new JSONObject(resp.toString());
				// The defaults -1, "" and 0 stand for absent fields.
				sr.statusCode = respJson.has("status_code") ? respJson.getInt("status_code") : -1;
				sr.status = respJson.has("status") ? respJson.getString("status") : "";
				sr.timestamp = respJson.has("timestamp") ? respJson.getLong("timestamp") : 0;
				// The whole reply is passed in; parseTokenData descends into "data" itself.
				sr.data = TokenData.parseTokenData(respJson);
				// Errors are an empty list rather than null when "errors" is absent or empty,
				// provided parsing got this far.
				sr.errors = new ArrayList<ApiError>();
				JSONArray errors = respJson.has("errors") ? respJson.getJSONArray("errors") : null;
				if (errors != null && errors.length() > 0) {
					for (int i=0; i<errors.length(); i++) {
						sr.errors.add(ApiError.parse(errors.getJSONObject(i)));
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		
		return sr;
	}
	
}
