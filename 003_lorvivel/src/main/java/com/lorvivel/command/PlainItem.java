package com.lorvivel.command;

import android.content.Context;

import org.json.JSONObject;

public class PlainItem extends com.lorvivel.core.TimelineEvent {

    /**
     * Adds no fields; everything comes from TimelineItem.
     */
    public PlainItem(Context appContext, JSONObject jsonObj, boolean isAggregatedCommand) {
        super(appContext, jsonObj, isAggregatedCommand);
    }

}
