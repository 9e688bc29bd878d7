/*
 * Error listener for subscription requests that keeps JsonErrorListener's message parsing. When
 * the body mentions the event name, it is treated as a subscription already being set and logged
 * at info level instead of as an error.
 */
package com.lorvivel.core;

import android.util.Log;

public class SubscriptionErrorListener extends JsonErrorListener {

    private String eventName;

    public SubscriptionErrorListener(ResultCallback2 callback, Object requestTag, String eventName) {
        super(callback, requestTag);
        this.eventName = eventName;
    }

    @Override
    protected void logError(String strError) {
        // eventName must be non-null here, since String.contains throws on a null argument.
        if(strError.contains(eventName))
            Log.i(this.getClass().getSimpleName(), "Warning - Subscriptions already set : " + eventName);
        else
            Log.e(this.getClass().getSimpleName(), "onErrorResponse " + strError);
    }
}
