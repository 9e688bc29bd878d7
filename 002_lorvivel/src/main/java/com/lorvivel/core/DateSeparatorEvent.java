/*
 * Timeline entry with only TimelineEvent's base fields; the no-argument constructor presets the
 * type string that TimelineEventFactory maps back to this class.
 */
package com.lorvivel.core;

import android.content.Context;

import org.json.JSONObject;

/**
 * Date separator event.
 */
public class DateSeparatorEvent extends TimelineEvent {

    public DateSeparatorEvent() {
        this.type = "date_seperator";
    }

    public DateSeparatorEvent(Context ctx, JSONObject data, boolean loadIntervals) {
        super(ctx, data, loadIntervals);
    }

}
