/*
 * Base for all timeline events. The JSON constructor reads the shared fields, insights, per-minute
 * calories and nested sub-events, and builds the sub-events recursively through the factory.
 * toJson writes the same shape back for subclasses to extend. Times travel as seconds in JSON but
 * are held in milliseconds. Equality and hashing use a case-insensitive key of start second, end
 * second and type.
 */
package com.lorvivel.command;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represent event from the timeline
 */
public abstract class TimelineEvent{
	/**
	 * the start time for the event
	 */
	public long startTime;
	/**
	 * the end time for the event
	 */
	public long endTime;
	/**
	 * the duration for the event
	 */
	public long duration;
	/**
	 * Boxed copy of duration, set only by the JSON constructor; toJson does not write it.
	 */
	public Long durationValue;
	public int steps;
	public int calories;
	public int[] minuteByMinuteCalories;

	public String type;

	public TimelineEvent() {
	}

	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("type", this.type);
			jsonObject.put("startTime",this.startTime/1000);
			jsonObject.put("endTime",this.endTime/1000);
			jsonObject.put("duration",this.duration);
			jsonObject.put("steps",this.steps);
			jsonObject.put("calories",this.calories);
			jsonObject.put("lastFeedbackTime",this.lastFeedbackTime/1000);
			// The constructor reads this same key spelling, so the two must change together.
			jsonObject.put("hasPendigFeedback",this.hasPendingFeedback);
			jsonObject.put("pendingRequestId", this.pendingRequestId);
			jsonObject.put("dateInt", this.dateInt);
			if (insights != null && !insights.isEmpty()){
				JSONArray array = new JSONArray();
				for (Insight insight : insights){
					JSONObject jsonObjectInsight = new JSONObject();
					jsonObjectInsight.put("text",insight.text);
					jsonObjectInsight.put("messageId",insight.messageId);
					array.put(jsonObjectInsight);
				}
				jsonObject.put("insights",array);
			}
				if (minuteByMinuteCalories != null && minuteByMinuteCalories.length != 0){
					JSONArray caloriesByMinute = new JSONArray();
					for (int i=0;i<minuteByMinuteCalories.length;i++){
						caloriesByMinute.put(minuteByMinuteCalories[i]);
					}
					JSONObject minuteByMinuteObject = new JSONObject();
					minuteByMinuteObject.put("calories",caloriesByMinute);
					jsonObject.put("minuteByMinute",minuteByMinuteObject);
				}
			if (subEvents != null && !subEvents.isEmpty()){
				JSONArray subEventArray = new JSONArray();
				// The list is held in reverse input order, so iterating backward restores that
				// order. For example, input [A,B,C] is stored as [C,B,A] and written as [A,B,C].
				for (int i=subEvents.size()-1;i>=0;i--){
					TimelineEvent subEvent = subEvents.get(i);
					subEventArray.put(subEvent.toJson());
				}
				jsonObject.put("subEvents",subEventArray);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	public boolean equals(Object o) {
		if (o != null && o instanceof TimelineEvent) {
			TimelineEvent timelineEvent = (TimelineEvent) o;
			// Two events are equal when their start second, end second and type match ignoring
			// case, whatever their subclass.
			return timelineEvent.getKey().equalsIgnoreCase(getKey());
		}
		return false;
	}

	public int hashCode() {
		String key = getKey();
		int hash = 0;
		for (int i = 0; i < key.length(); i++) {
			// Folds each character the way equalsIgnoreCase compares it, so keys that are equal
			// ignoring case also hash the same.
			hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(key.charAt(i)));
		}
		return hash;
	}

	private String getKey() {
		// E.g. start 5000 ms, end 9000 ms and type "walk" give "59_walk"; a null type becomes
		// "null".
		return String.valueOf(this.startTime / 1000) + String.valueOf(this.endTime / 1000) + "_" + this.type;
	}

	public String pendingRequestId;

	public boolean hasPendingFeedback=false;
	public String dateInt;

	public long lastFeedbackTime=0;

	public TimelineEvent(Context context, JSONObject timelineEventObject) {
		super();
		try {
			// getString throws on a missing type, which skips every later field. Any other
			// exception below likewise leaves the remaining fields at their defaults.
			this.type = timelineEventObject.getString("type");
			this.duration = timelineEventObject.optLong("duration");
			this.durationValue = this.duration;
			// JSON seconds become milliseconds, e.g. 5 becomes 5000, and toJson divides back.
			this.startTime = timelineEventObject.optLong("startTime")*1000;
			this.endTime = timelineEventObject.optLong("endTime")*1000;
			this.steps = timelineEventObject.optInt("steps");
			this.calories = timelineEventObject.optInt("calories");
			this.lastFeedbackTime = timelineEventObject.optLong("lastFeedbackTime")*1000;
			this.hasPendingFeedback = timelineEventObject.optBoolean("hasPendigFeedback", false);
			this.pendingRequestId = timelineEventObject.optString("pendingRequestId", null);
			this.dateInt = timelineEventObject.optString("dateInt", null);

			JSONArray insightsArray = timelineEventObject.optJSONArray("insights");
			if (insightsArray != null && insightsArray.length() != 0) {
				for (int i = 0; i < insightsArray.length(); i++) {
					Insight singleInsight = new Insight(insightsArray.getJSONObject(i));
					insights.add(singleInsight);
				}
			}

			JSONObject minuteByMinuteObject = timelineEventObject.optJSONObject("minuteByMinute");
			// An all-zero series is stored as null, so toJson leaves it out.
			if (minuteByMinuteObject != null && minuteByMinuteObject.has("calories")) {
				JSONArray caloriesJson = minuteByMinuteObject.getJSONArray("calories");
				if (caloriesJson.length() != 0) {
					boolean allZeroes = true;
					minuteByMinuteCalories = new int[caloriesJson.length()];
					for (int i = 0; i < caloriesJson.length(); i++) {
						int tmp = caloriesJson.getInt(i);
						if (tmp != 0) {
							allZeroes = false;
						}
						minuteByMinuteCalories[i] = tmp;
					}
					if (allZeroes) {
						minuteByMinuteCalories = null;
					}
				}
			}
			JSONArray subEventArray = timelineEventObject.optJSONArray("subEvents");
			if (subEventArray != null) {
				for (int i = 0; i < subEventArray.length(); i++) {
					TimelineEvent subEvent = TimelineEventFactory.create(context, subEventArray.getJSONObject(i));
					if (subEvent != null) {
						// Unknown or dropped types give null and are skipped; each kept sub-event
						// is inserted at the front.
						subEvents.add(0,subEvent);
					}
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Field initializers run before the constructor body, so this list and insights exist when the
	 * constructor adds to them, even though they are declared last.
	 */
	public ArrayList<TimelineEvent> subEvents = new ArrayList<TimelineEvent>();

	public List<Insight> insights = new ArrayList<Insight>();
}
