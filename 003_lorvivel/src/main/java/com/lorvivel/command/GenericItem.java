package com.lorvivel.command;

import android.content.Context;

import org.json.JSONObject;

public class GenericItem extends com.lorvivel.core.TimelineEvent {

    /**
     * Adds no fields; everything comes from TimelineItem.
     */
    public GenericItem(Context appContext, JSONObject jsonObj, boolean isAggregatedCommand) {
        super(appContext, jsonObj, isAggregatedCommand);
    }
}
