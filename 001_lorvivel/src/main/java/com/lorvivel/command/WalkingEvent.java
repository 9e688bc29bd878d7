/*
 * Movement event built for any type containing "walk", keeping its geolocation track.
 */
package com.lorvivel.command;

import android.content.Context;

import org.json.JSONObject;

public final class WalkingEvent extends MovementEvent{

	public WalkingEvent(Context context, JSONObject timelineEventObject){
		super(context, timelineEventObject);
	}
}
