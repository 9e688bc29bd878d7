/*
 * Turns a JSON object into the TimelineEvent subclass named by its "type" string. It returns null
 * when the type is missing, is "dailySummary" or matches no branch. TimelineEvent and
 * FeedbackEvent call it for nested events, and callers must handle a null result.
 */
package com.lorvivel.core;

import android.content.Context;

import org.json.JSONObject;

public class TimelineEventFactory {
    /**
     * Always loads sub-events.
     */
    public static TimelineEvent create(Context context, JSONObject object) {
        return create(context, object, true);
    }
    public static TimelineEvent create(Context context, JSONObject object, boolean fetchSubEvents) {
        String type = object.optString("type", null);
        if (type == null) {
            return null;
        }
        TimelineEvent event;
        if (type.equalsIgnoreCase("feedback")) {
            event = new FeedbackEvent(context, object, fetchSubEvents);
        } else if (type.equalsIgnoreCase("exercise")) {
            event = new ExerciseEvent(context, object, fetchSubEvents);
        } else if (type.equalsIgnoreCase("dailySummary")) {
            event = null;
        } else if (type.equalsIgnoreCase("driving")) {
            event = new DrivingEvent(context, object, fetchSubEvents);
        } else if (type.contains("walk")) {
            event = new WalkEvent(context, object, fetchSubEvents);
        } else if (type.contains("bicycling")) {
            event = new BicyclingEvent(context, object, fetchSubEvents);
        } else if (type.contains("running")) {
            event = new RunningEvent(context, object, fetchSubEvents);
        } else if (type.equalsIgnoreCase("sleeping")) {
            event = new SleepingEvent(context, object, fetchSubEvents);
        } else if (type.equalsIgnoreCase("place")) {
            event = new PlaceEvent(context, object, fetchSubEvents);
        } else if (type.equalsIgnoreCase("offline")) {
            event = new OfflineEvent(context, object, fetchSubEvents);
        } else if (type.equalsIgnoreCase("date_seperator")) {
            event = new DateSeparatorEvent(context, object, fetchSubEvents);
        } else if (type.equalsIgnoreCase("user_creation")) {
            event = new UserCreationEvent(context, object, fetchSubEvents);
        } else if (type.equalsIgnoreCase("weight")) {
            event = new WeightEvent(context, object, fetchSubEvents);
        } else if (type.equalsIgnoreCase("transit")) {
            event = new TransitEvent(context, object, fetchSubEvents);
        } else if (type.equalsIgnoreCase("public_transport")) {
            // "public_transport" maps to DrivingEvent, not TransitEvent.
            event = new DrivingEvent(context, object, fetchSubEvents);
        } else if (type.equalsIgnoreCase("ratatouill_event")) {
            event = new RatatouilleEvent(context, object, fetchSubEvents);
        } else if (type.equalsIgnoreCase("outgoing_notification")) {
            // Both notification directions share one class; NotificationEvent reads type again to
            // set isIncoming.
            event = new NotificationEvent(context, object, fetchSubEvents);
        } else if (type.equalsIgnoreCase("incoming_notification")) {
            event = new NotificationEvent(context, object, fetchSubEvents);
        } else {
            // unknown event type
            event = null;
        }
        return event;
    }
}
