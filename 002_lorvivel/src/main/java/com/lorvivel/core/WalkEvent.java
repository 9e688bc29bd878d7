/*
 * Walking event using GeolocationEvent; the factory picks it for any type containing "walk".
 */
package com.lorvivel.core;

import android.content.Context;

import org.json.JSONObject;

public class WalkEvent extends GeolocationEvent {
    public WalkEvent(Context context, JSONObject obj, boolean loadIntervals) {
        super(context, obj, loadIntervals);
    }
}
