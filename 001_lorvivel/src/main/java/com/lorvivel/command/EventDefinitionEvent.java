/*
 * Timeline event that carries an event definition id. The JSON constructor reads the id after the
 * base fields, and toJson writes it back under the same key.
 */
package com.lorvivel.command;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventDefinitionEvent extends TimelineEvent {

	public String eventDefinitionId;

	public EventDefinitionEvent() {
		super();
		// Presets the type that the factory maps back to this class.
		this.type = TimelineEventFactory.RATATOUILLEVENT;
	}

	public EventDefinitionEvent(Context context, JSONObject timelineEventObject) {
		super(context, timelineEventObject);
		this.eventDefinitionId = timelineEventObject.optString("eventDefinitionId");
	}

	@Override public final JSONObject toJson() {
		JSONObject jsonObject = super.toJson();
		try {
			jsonObject.put("eventDefinitionId", this.eventDefinitionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
}
