/*
 * Holds a start and end time with a JSON array of entries, stored by reference as given.
 */
package com.lorvivel.android.object;

import org.json.JSONArray;

public class TimeWindow {
	public long startTime;
	public long endTime;
	public JSONArray entries;
	
	public TimeWindow(long startTime, long endTime, JSONArray entries) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.entries = entries;
	}
}
