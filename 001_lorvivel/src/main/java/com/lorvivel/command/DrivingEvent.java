/*
 * Movement event for driving; the factory also builds it for public transport types.
 */
package com.lorvivel.command;

import android.content.Context;

import org.json.JSONObject;

public final class DrivingEvent extends MovementEvent {

	public DrivingEvent(Context context, JSONObject timelineEventObject){
		super(context,timelineEventObject);
	}
}
