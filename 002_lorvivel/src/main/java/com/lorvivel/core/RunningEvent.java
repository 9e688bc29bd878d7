/*
 * Running event parsed as a GeolocationEvent; the factory uses it for types containing "running"
 * that earlier branches do not match.
 */
package com.lorvivel.core;

import android.content.Context;

import org.json.JSONObject;

public class RunningEvent extends GeolocationEvent {
    public RunningEvent(Context context, JSONObject obj, boolean loadIntervals) {
        super(context, obj, loadIntervals);
    }
}
