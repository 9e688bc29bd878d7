/*
 * Place event extended with sleep data: a minute-by-minute sleep array, an efficiency and a
 * deep-sleep figure. These are parsed after the place fields and appended to their JSON.
 */
package com.lorvivel.command;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SleepEvent extends PlaceEvent {

	public int[] minuteByMinuteSleep;
	public int efficiency;
	public int deepSleep;

	public SleepEvent(Context context, JSONObject timelineEventObject){
		super(context, timelineEventObject);
		JSONArray minuteByMinuteArray = timelineEventObject.optJSONArray("minuteByMinuteSleep");
		if (minuteByMinuteArray != null){
			minuteByMinuteSleep = new int[minuteByMinuteArray.length()];
			boolean allZeroes = true;
			for (int i=0;i<minuteByMinuteArray.length();i++){
				int tmp = minuteByMinuteArray.optInt(i);
				if (tmp != 0){
					allZeroes = false;
				}
				minuteByMinuteSleep[i] = tmp;
			}
			// An all-zero series is dropped to null; e.g. [0,0,0] becomes null while [0,3,0] is
			// kept. Non-numeric entries read as 0.
			if(allZeroes){
				minuteByMinuteSleep = null;
			}
		}
		efficiency = timelineEventObject.optInt("efficiency", 0);
		deepSleep = timelineEventObject.optInt("deepSleep", 0);
	}

	@Override
	public final JSONObject toJson(){
		JSONObject jsonObject = super.toJson();
		try {
			jsonObject.put("efficiency",this.efficiency);
			jsonObject.put("deepSleep",this.deepSleep);
			// A null or empty series leaves the key out, so an all-zero input comes back without
			// it; efficiency and deepSleep are always written.
			if (minuteByMinuteSleep != null && minuteByMinuteSleep.length != 0){
				JSONArray array = new JSONArray();
				for (int i=0;i<minuteByMinuteSleep.length;i++){
					array.put(minuteByMinuteSleep[i]);
				}
				jsonObject.put("minuteByMinuteSleep",array);
			}
		}
		catch (JSONException e){
			e.printStackTrace();
		}

		return jsonObject;
	}
}
