/*
 * Timeline event for the "user_creation" type, with only the base class's shared fields.
 */
package com.lorvivel.command;

import android.content.Context;

import org.json.JSONObject;

public final class UserCreationEvent extends TimelineEvent{

	public UserCreationEvent(Context context, JSONObject timelineEventObject){
		super(context, timelineEventObject);
	}
}
