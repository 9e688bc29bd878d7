/*
 * Weight entry holding one weightValue, read in the constructor and added by toJson; the
 * no-argument constructor presets the "weight" type that the factory maps here.
 */
package com.lorvivel.core;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class WeightEvent extends TimelineEvent {

    private double weightValue;

    public WeightEvent(Context context, JSONObject obj, boolean loadIntervals) {
        super(context, obj, loadIntervals);
        // A missing key reads as NaN, which put rejects with a JSONException, so toJson then
        // leaves the key out.
        this.weightValue = obj.optDouble("weightValue");
    }

    public WeightEvent() {
        this.type = "weight";
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = super.toJson();
        try {
            obj.put("weightValue", weightValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
