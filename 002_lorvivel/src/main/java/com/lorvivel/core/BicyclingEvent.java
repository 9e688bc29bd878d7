/*
 * Bicycling event that parses and serializes exactly as a GeolocationEvent, adding nothing of its
 * own.
 */
package com.lorvivel.core;

import android.content.Context;

import org.json.JSONObject;

public class BicyclingEvent extends GeolocationEvent {
    public BicyclingEvent(Context context, JSONObject obj, boolean loadIntervals) {
        super(context, obj, loadIntervals);
    }
}
