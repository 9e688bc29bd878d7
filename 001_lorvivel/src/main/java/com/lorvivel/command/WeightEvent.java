/*
 * Timeline event carrying a weight value, read from JSON and written back alongside the base
 * fields.
 */
package com.lorvivel.command;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class WeightEvent extends TimelineEvent{
	private double weightValue;
	public WeightEvent(Context context, JSONObject timelineEventObject){
		super(context, timelineEventObject);
		// A missing value reads as NaN, which JSONObject.put rejects, so toJson then omits the
		// key.
		this.weightValue = timelineEventObject.optDouble("weightValue");
	}
	public WeightEvent(){
		super();
		this.type = "weight";
	}
	@Override
	public final JSONObject toJson(){
		JSONObject jsonObject = super.toJson();
		try {
			jsonObject.put("weightValue",weightValue);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
}
