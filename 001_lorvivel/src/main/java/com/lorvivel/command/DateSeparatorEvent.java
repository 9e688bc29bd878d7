/*
 * Timeline event marking a date separator, built from JSON or created empty with its type preset.
 */
package com.lorvivel.command;

import android.content.Context;

import org.json.JSONObject;

public final class DateSeparatorEvent extends TimelineEvent {

	public DateSeparatorEvent (Context context, JSONObject timelineEventObject){
		super(context, timelineEventObject);
	}
	public DateSeparatorEvent (){
		super();
		this.type = "date_seperator";
	}

}
