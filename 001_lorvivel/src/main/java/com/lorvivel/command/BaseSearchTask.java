package com.lorvivel.command;

import android.app.Activity;

/**
 * What a picker's search task works on: the activity, the listener of the results, the query
 * typed so far and the picker type.
 */
public class BaseSearchTask {
    public Activity activity;
    public ListCallback listener;
    public String query;
    public int type;

    public BaseSearchTask(Activity activity, ListCallback listener, String query, int type) {
        this.activity = activity;
        this.listener = listener;
        this.query = query;
        this.type = type;
    }
}
