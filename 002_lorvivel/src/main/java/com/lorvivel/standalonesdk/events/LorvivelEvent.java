package com.lorvivel.standalonesdk.events;

import com.lorvivel.core.DateFormats;

import org.json.JSONObject;

/**
 * LorvivelEvent class represents the event data of a Lorvivel push, as retrieved by
 * LorvivelPushCommandFactory.
 * 
 * @see LorvivelPushCommandFactory
 */
public class LorvivelEvent {

	/**
	 * the identifier of the event subscription which trigger this push
	 */
	private String mIdentifier;

	/**
	 * Name of the event Lorvivel event
	 */
	private String mEventName;

	/**
	 * the timestamp in seconds.
	 */
	private long mEventTimestamp;

	/**
	 * the userId of the user for which the event was fired
	 */
	private String mUserId;

	/**
	 * The state of the event
	 */
	private String mState;

	/**
	 * the lorvivelId of the event
	 */
	private String mLorvivelId;

	private String mEventMetadata;

	/**
	 * pushData must not be null. Missing keys read as empty strings. If there is no "event"
	 * object, the name and lorvivelId stay null and the timestamp stays 0.
	 */
	public LorvivelEvent(JSONObject pushData) {
        mIdentifier = pushData.optString("identifier");
        mUserId = pushData.optString("userId");
        mState = pushData.optString("state");

		JSONObject eventJson = pushData.optJSONObject("event");
		if (eventJson != null) {
			mEventName = eventJson.optString("name");
			// Defaults to 0 when "timestamp" is absent or not a number.
			mEventTimestamp = eventJson.optLong("timestamp", 0);
			mLorvivelId = eventJson.optString("lorvivelId");
		}
	}

	/**
	 * @return the identifier of the event subscription which trigger this push
	 */
	public String getIdentifier() {
		return mIdentifier;
	}

	/**
	 * @return the userId of the user for which the event was fired
	 */
	public String getUserId() {
		return mUserId;
	}

	/**
	 * @return The state of the event
	 */
	public String getState() {
		return mState;
	}

	/**
	 * @return the name of the event
	 */
	public String getEventName() {
		return mEventName;
	}

	/**
	 * @return the timestamp in seconds.
	 */
	public long getEventTimestamp() {
		return mEventTimestamp;
	}

	/**
	 * @return the lorvivelId of the event
	 */
	public String getLorvivelId() {
		return mLorvivelId;
	}

	@Override
	public String toString() {
		// The timestamp is in seconds, so it is scaled to milliseconds for formatting; for
		// example, 1500 becomes 1,500,000.
		return "Event : " + mEventName + ", Identifier : " + mIdentifier
				+ ", State : " + mState + ", UserId : " + mUserId
				+ ", Timestamp : " + mEventTimestamp + "(Date : "
				+ DateFormats.formatDateTime(mEventTimestamp * 1000) + ")";
	}


}
