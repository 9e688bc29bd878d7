/*
 * User-creation timeline entry that carries only the base TimelineEvent fields.
 */
package com.lorvivel.core;

import android.content.Context;

import org.json.JSONObject;

public class UserCreationEvent extends TimelineEvent {
    public UserCreationEvent(Context context, JSONObject obj, boolean loadIntervals) {
        super(context, obj, loadIntervals);
    }
}
