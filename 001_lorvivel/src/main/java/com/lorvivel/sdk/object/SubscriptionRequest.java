/*
 * Describes a subscription to an event. Callers build it through the nested Builder, send it
 * across processes as a Parcelable, or turn it into JSON with toJson. The Builder only collects
 * the constructor arguments; build hands it to the private constructor, which makes the event name
 * the identifier when none is given. writeToParcel and the Parcel constructor must keep the same
 * field order. A leading marker string tells the reader which layout follows, and only the marked
 * layout has null-flagged trailing fields.
 */
package com.lorvivel.sdk.object;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionRequest implements Parcelable {
	
	private final String mEventName;
	private final String mAction;
	private final String mWebhookId;
	private final String mMethod;
	/**
	 * Not final, because the builder constructor may replace an empty identifier with the event
	 * name.
	 */
	private String mIdentifier;
	private final String mUsageDescription;
	private final String mAccessToken;
	private String mAppUid;
	
	/**
	 * Written as the first string of every parcel. The Parcel constructor compares the first
	 * string it reads against this value to choose the layout.
	 */
	private static final String USES_VERSIONING = "VERSIONING";
	
	private SubscriptionRequest(Builder builder) {
		this.mAccessToken     = builder.mAccessToken;
		this.mIdentifier      = builder.mIdentifier;
		this.mAction 	      = builder.mAction;
		this.mEventName	      = builder.mEventName;
		this.mUsageDescription= builder.mUsageDescription;
		this.mMethod		  = builder.mMethod;
		this.mWebhookId       = builder.mWebhookId;
		this.mAppUid 		  = builder.mAppUid;
		
		// A null or empty identifier falls back to the event name. For example, identifier "" with
		// event "evt" gives getIdentifier() == "evt".
		if (TextUtils.isEmpty(this.mIdentifier)){
			this.mIdentifier = this.mEventName;
		}
		
		
	}
	
	public String getAccessToken(){
		return this.mAccessToken;
	}
	public String getAction(){
		return this.mAction;
	}
	public String getEventName(){
		return this.mEventName;
	}
	
	@Deprecated
	/**
	 * Don't use this method!
	 */
	public String getMethod(){
		return this.mMethod;
	}
	
	/**
	 * mMethod must be non-null and, once upper-cased, match a SubscriptionMethod constant name.
	 * Otherwise toUpperCase throws NullPointerException or valueOf throws
	 * IllegalArgumentException.
	 */
	public SubscriptionMethod getSubscriptionMethod() {
		return SubscriptionMethod.valueOf(mMethod.toUpperCase());
	}

	/**
	 * @return The targeted application UID.
	 *         Null if not specified.
	 */
	public String getAppUid(){
		return this.mAppUid;
	}
	
	public static class Builder {
		
		private String mAccessToken;
		private String mIdentifier;
		private String mAction;
		private String mEventName;
		private String mUsageDescription;
		private String mMethod;
		private String mWebhookId;
		private String mAppUid;
		
		@Deprecated
		public Builder(String identifier, String event, String action, String usageDescription, String method, String webhookId, String appUid) {
		   this.mIdentifier = identifier;
		   this.mEventName  = event;
		   this.mAction = action;
		   this.mUsageDescription = usageDescription;
		   this.mMethod = method;
		   this.mWebhookId = webhookId;
		   this.mAppUid = appUid;
		}
		public Builder(String identifier, String event, String action, String usageDescription, SubscriptionMethod method, String webhookId, String appUid) {
			   this.mIdentifier = identifier;
			   this.mEventName  = event;
			   this.mAction = action;
			   this.mUsageDescription = usageDescription;
			   // Stores the enum as a string so one field serves getMethod, toJson and the parcel.
			   // getSubscriptionMethod converts it back with valueOf after upper-casing.
			   this.mMethod = method.toString();
			   this.mWebhookId = webhookId;
			   this.mAppUid = appUid;
		}
		public SubscriptionRequest build(){
				return new SubscriptionRequest(this);
		}
	}
	public String getIdentifier() {
		return mIdentifier;
	}
	
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<SubscriptionRequest> CREATOR
    		= new Parcelable.Creator<SubscriptionRequest>() {
				public SubscriptionRequest createFromParcel(Parcel in) {
					return new SubscriptionRequest(in);
				}
				
				public SubscriptionRequest[] newArray(int size) {
					return new SubscriptionRequest[size];
				}
	};
	
	/**
	 * The order here must match the Parcel constructor. The first six strings are written plainly.
	 * The last three go through write, which puts a null flag before each.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(USES_VERSIONING);
		out.writeString(mEventName);
		out.writeString(mAccessToken);
		out.writeString(mAction);
		out.writeString(mIdentifier);
		out.writeString(mWebhookId);
		write(out, mUsageDescription);
		write(out, mMethod);
		write(out, mAppUid);
	}
	
	private void write(Parcel out, String field) {
		// Writes flag byte 1 followed by the string, or only flag byte 0 for null. readString
		// reads this format back.
		out.writeByte((byte) (field == null ? 0 : 1)); //Write to parcel if field is null or not
		if (field != null) {
			out.writeString(field);
		}
	}
	
	private String readString(Parcel in){
		// Any flag byte other than 1 is read as null, and no string is consumed.
		boolean isNotNull = in.readByte() == 1;
		if (isNotNull){
			return in.readString();
		}else{
			return null;
		}
	}

	//Note the order in which the properties created
	public SubscriptionRequest(Parcel in) {
		final String versionIdentifier = in.readString();
		final boolean newVersion = USES_VERSIONING.equals(versionIdentifier);
		if (newVersion){
			this.mEventName  = in.readString();
		}else{
			this.mEventName  = versionIdentifier;
		}
		this.mAccessToken = in.readString();
		this.mAction = in.readString();
		this.mIdentifier = in.readString();
		this.mWebhookId = in.readString();
		if (newVersion){
			this.mUsageDescription = readString(in);
			this.mMethod = readString(in);
		}else{
			this.mUsageDescription = null;
			this.mMethod = null;
		}
		if (newVersion){
			this.mAppUid = readString(in);
		}else{
			this.mAppUid = in.readString();
		}
	}
	/**
	 * event_name, identifier and method are always put. webhook_id is added only when non-empty,
	 * and usage_description only when non-null. The access token and app UID are never included.
	 * Putting a null value into a JSONObject removes the key, so an unset method leaves no
	 * "method" entry.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("event_name", this.mEventName);
			json.put("identifier", this.mIdentifier);
			json.put("method", this.mMethod);
			if (!TextUtils.isEmpty(this.mWebhookId)) {
				json.put("webhook_id", this.mWebhookId);
			}
			if (this.mUsageDescription != null) {
				json.put("usage_description", this.mUsageDescription);
			}
		} catch (JSONException e) {
			this.getClass().getSimpleName();
			e.getMessage();
		}
		return json;
	}
}
