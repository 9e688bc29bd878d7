package com.lorvivel.command;

import android.content.Context;

import org.json.JSONObject;

/**
 * Adds nothing to GeolocationItem; parsing and JSON output are inherited.
 */
public class GeolocationEntry extends GeolocationItem {

    public GeolocationEntry(Context appContext, JSONObject jsonObj, boolean isAggregatedCommand) {
        super(appContext, jsonObj, isAggregatedCommand);
    }

}
