/*
 * Movement event built for any type containing "running", keeping its geolocation track.
 */
package com.lorvivel.command;

import android.content.Context;

import org.json.JSONObject;

public final class RunningEvent extends MovementEvent{

	public RunningEvent(Context context, JSONObject timelineEventObject){
		super(context, timelineEventObject);
	}
}
