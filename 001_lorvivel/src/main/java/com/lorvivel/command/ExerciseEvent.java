/*
 * Timeline event for the "exercise" type, with only the base class's shared fields.
 */
package com.lorvivel.command;

import android.content.Context;

import org.json.JSONObject;

public final class ExerciseEvent extends TimelineEvent{

	public ExerciseEvent(Context context, JSONObject timelineEventObject){
		super(context, timelineEventObject);
	}

}
