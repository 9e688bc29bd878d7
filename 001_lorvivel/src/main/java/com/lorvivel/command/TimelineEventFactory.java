/*
 * Maps a JSON event's type string to the matching TimelineEvent subclass and builds it from that
 * JSON. A missing type, an unhandled type or a daily summary yields null. Checks run in a fixed
 * order and the first match wins. They mix case-insensitive exact matches with case-sensitive
 * substring matches.
 */
package com.lorvivel.command;

import android.content.Context;

import org.json.JSONObject;

public final class TimelineEventFactory {
	public final static String DRIVING = "driving";
	public final static String WALKING = "walk";
	public final static String CYCLING = "bicycling";
	public final static String RUNNING = "running";
	public final static String PLACE = "place";
	public final static String SLEEPING = "sleeping";
	public final static String DAILYSUMMARY = "dailySummary";
	public final static String OFFLINE = "offline";
	/**
	 * Spelled the way DateSeparatorEvent's no-argument constructor sets its type, so those events
	 * map back here.
	 */
	public final static String DATE_SEPERATOR = "date_seperator";
	public final static String USER_CREATION = "user_creation";
	public final static String WEIGHT = "weight";
	public final static String TRANSIT = "transit";
	public final static String EXERCISE = "exercise";
	public final static String FEEDBACK = "feedback";
	public final static String PUBLIC_TRANSPORT = "public_transport";
	public final static String RATATOUILLEVENT = "ratatouill_event";
	public final static String OUTGOINGNOTIFICATION = "outgoing_notification";
	public final static String INCOMINGNOTIFICATION = "incoming_notification";

	public static TimelineEvent create(Context context, JSONObject jsonObject) {
		TimelineEvent timelineEvent = null;
		// A missing key gives null and therefore no event.
		String eventName = jsonObject.optString("type", null);
		if (eventName == null) {
			return null;
		}
		if (eventName.equalsIgnoreCase(FEEDBACK)) {
            timelineEvent = new FeedbackEvent(context, jsonObject);
			return timelineEvent;
		}
        if (eventName.equalsIgnoreCase(EXERCISE)) {
            timelineEvent = new ExerciseEvent(context, jsonObject);
            return timelineEvent;
        }
		// Daily summaries produce no event; callers skip the null.
		if (eventName.equalsIgnoreCase(DAILYSUMMARY)) {
			return null;
		}
		if (eventName.equalsIgnoreCase(DRIVING)) {
			timelineEvent = new DrivingEvent(context,jsonObject);
			return timelineEvent;
		}
		// This is a case-sensitive substring match. "walking" or "night_walk" both become a
		// WalkingEvent, but "Walking" does not match and falls through to null. Any type
		// containing "walk", "bicycling" or "running" is claimed here before the exact checks
		// further down.
		if (eventName.contains(WALKING)) {
			timelineEvent = new WalkingEvent(context,jsonObject);
			return timelineEvent;
		}
		if (eventName.contains(CYCLING)) {
			// Cycling types build a JsonRecord.
			timelineEvent = new JsonRecord(context,jsonObject);
			return timelineEvent;
		}
		if (eventName.contains(RUNNING)) {
			timelineEvent = new RunningEvent(context,jsonObject);
			return timelineEvent;
		}
		if (eventName.equalsIgnoreCase(SLEEPING)) {
			timelineEvent = new SleepEvent(context,jsonObject);
			return timelineEvent;
		}
		if (eventName.equalsIgnoreCase(PLACE)) {
			timelineEvent = new PlaceEvent(context, jsonObject);
			return timelineEvent;
		}
		if (eventName.equalsIgnoreCase(OFFLINE)) {
			timelineEvent = new OfflineEvent(context,jsonObject);
			return timelineEvent;
		}
		if (eventName.equalsIgnoreCase(DATE_SEPERATOR)) {
			timelineEvent = new DateSeparatorEvent(context,jsonObject);
			return timelineEvent;
		}
		if (eventName.equalsIgnoreCase(USER_CREATION)) {
			timelineEvent = new UserCreationEvent(context,jsonObject);
			return timelineEvent;
		}
		if (eventName.equalsIgnoreCase(WEIGHT)) {
			timelineEvent = new WeightEvent(context,jsonObject);
			return timelineEvent;
		}
		if (eventName.equalsIgnoreCase(TRANSIT)) {
			timelineEvent = new TransitEvent(context,jsonObject);
			return timelineEvent;
		}
		// Public transport shares the driving class.
		if (eventName.equalsIgnoreCase(PUBLIC_TRANSPORT)){
			timelineEvent = new DrivingEvent(context,jsonObject);
			return timelineEvent;
		}
		if(eventName.equalsIgnoreCase(RATATOUILLEVENT)){
			timelineEvent = new EventDefinitionEvent(context,jsonObject);
			return timelineEvent;
		}
		// Both notification directions build the same class, which reads the direction back from
		// the type.
		if(eventName.equalsIgnoreCase(OUTGOINGNOTIFICATION)){
			timelineEvent = new NotificationEvent(context,jsonObject);
			return timelineEvent;
		}
		if(eventName.equalsIgnoreCase(INCOMINGNOTIFICATION)){
			timelineEvent = new NotificationEvent(context,jsonObject);
			return timelineEvent;
		}

		// Unrecognised types return null; TimelineEvent skips such sub-events and FeedbackEvent
		// leaves its modified item unset.
		return null;
	}
}
