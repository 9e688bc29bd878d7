/*
 * Pairs a JSON array with the start and end times it covers; all three are stored as given.
 */
package com.lorvivel.command;

import org.json.JSONArray;

public final class TimestampedArray {
    public JSONArray data;
    public long endTime;
    public long startTime;

    public TimestampedArray(long startTime, long endTime, JSONArray arr) {
        super();
        this.startTime = startTime;
        this.endTime = endTime;
        this.data = arr;
    }

}
