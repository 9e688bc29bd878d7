/*
 * Sleep timeline event that reuses PlaceEvent's location parsing and adds efficiency, deep sleep
 * and a per-minute sleep series, all read in the constructor and written back by toJson on top of
 * the place fields.
 */
package com.lorvivel.core;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SleepingEvent extends PlaceEvent {

    public int efficiency;
    public int deepSleep;
    public int[] minuteByMinuteSleep;

    public SleepingEvent(Context context, JSONObject obj, boolean loadIntervals) {
        super(context, obj, loadIntervals);

        // parse sleep quality
        JSONArray sCalories = obj.optJSONArray("minuteByMinuteSleep");
        if (sCalories != null) {
            this.minuteByMinuteSleep = new int[sCalories.length()];
            boolean allZeros = true;
            for (int i = 0; i < sCalories.length(); i++) {
                int val = sCalories.optInt(i);
                if (val != 0) {
                    allZeros = false;
                }
                this.minuteByMinuteSleep[i] = val;
            }
            // An all-zero or empty series becomes null, so [0, 0, 0] and [] both read as no data
            // and are left out of toJson.
            if (allZeros) {
                this.minuteByMinuteSleep = null;
            }
        }

        // Missing keys read as 0 and toJson always writes both, so absent values come back as
        // explicit zeros.
        this.efficiency = obj.optInt("efficiency", 0);
        this.deepSleep = obj.optInt("deepSleep", 0);
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = super.toJson();
        try {
            obj.put("efficiency", efficiency);
            obj.put("deepSleep", deepSleep);
            if (minuteByMinuteSleep != null && minuteByMinuteSleep.length != 0) {
                JSONArray mbmS = new JSONArray();
                for (int i = 0; i < minuteByMinuteSleep.length; i++) {
                    mbmS.put(minuteByMinuteSleep[i]);
                }
                obj.put("minuteByMinuteSleep", mbmS);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
