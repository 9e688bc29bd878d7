/*
 * Timeline event for the "offline" type, with only the base class's shared fields.
 */
package com.lorvivel.command;

import android.content.Context;

import org.json.JSONObject;

public final class OfflineEvent extends TimelineEvent {

	public OfflineEvent(Context context, JSONObject timelineEventObject){
		super(context, timelineEventObject);
	}
}
