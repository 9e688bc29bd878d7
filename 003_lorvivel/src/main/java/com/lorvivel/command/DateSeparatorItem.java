package com.lorvivel.command;

import android.content.Context;

import org.json.JSONObject;

public class DateSeparatorItem extends com.lorvivel.core.TimelineEvent {

    public DateSeparatorItem() {
        // Locally created separators get the type "date_seperator", spelled as the code spells it.
        type = "date_seperator";
    }

    public DateSeparatorItem(Context appContext, JSONObject jsonObj, boolean isAggregatedCommand) {
        super(appContext, jsonObj, isAggregatedCommand);
    }

}
