/*
 * Driving event holding a GeolocationEvent's track; TimelineEventFactory also builds it for
 * "public_transport" types.
 */
package com.lorvivel.core;

import android.content.Context;

import org.json.JSONObject;

public class DrivingEvent extends GeolocationEvent {
    public DrivingEvent(Context context, JSONObject obj, boolean loadIntervals) {
        super(context, obj, loadIntervals);
    }
}
