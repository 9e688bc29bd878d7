/*
 * Movement event built for the "transit" type, keeping its geolocation track.
 */
package com.lorvivel.command;

import android.content.Context;

import org.json.JSONObject;

public final class TransitEvent extends MovementEvent{
	public TransitEvent(Context context, JSONObject timelineEventObject){
		super(context, timelineEventObject);
	}
}
