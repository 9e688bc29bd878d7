/*
 * Transit event whose parsing and JSON output come entirely from GeolocationEvent.
 */
package com.lorvivel.core;

import android.content.Context;

import org.json.JSONObject;

public class TransitEvent extends GeolocationEvent {
    public TransitEvent(Context context, JSONObject obj, boolean loadIntervals) {
        super(context, obj, loadIntervals);
    }
}
